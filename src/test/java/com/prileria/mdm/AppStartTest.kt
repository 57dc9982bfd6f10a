/*
 * Starts the app as AgentHostRunner builds it and checks what startup does before any enrolment.
 * It builds the graph, registers one unique periodic sync, creates the database file and queues an
 * agent_started event.
 */
package com.prileria.mdm

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.host.AgentHostRunner

@RunWith(AgentHostRunner::class)
class AppStartTest {
    @Test
    fun `the app made from the manifest builds its graph, enqueues the periodic sync and queues agent_started`() {
        val app = ApplicationProvider.getApplicationContext<MdmApplication>()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("mdm-periodic-sync").get()
        assertEquals(1, work.size)
        // eventually polls the event queue for about 20 seconds, so the event does not have to be
        // stored before the test body starts.
        assertTrue(eventually { app.graph.dao.events().any { "\"type\":\"agent_started\"" in it.body } })
        assertTrue(app.getDatabasePath("mdm-agent.db").isFile)
    }
}
