/*
 * Creates the agent graph when the process starts, schedules background sync, then records a start
 * event off the main thread.
 */
package com.prileria.mdm

import android.app.Application
import com.prileria.mdm.worker.SyncScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MdmApplication : Application() {
    lateinit var graph: AgentGraph
        private set
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope's other coroutines.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        graph = AgentGraph(this)
        SyncScheduler.schedule(this)
        scope.launch {
            graph.repository.event("agent_started", "Processo do agente iniciado")
        }
    }
}
