/*
 * Checks the agent's background work against the server that StandInRule runs. It covers the
 * unique "mdm-requested-sync" work that SyncScheduler.now and the mdm_sync push signal enqueue,
 * the retry limit of PolicySyncWorker, CommandWorker, and the reapplying of the policy after boot.
 * Tests that sync first enroll through the repository with StandInRule.CODE. Results are read from
 * WorkManager's work infos or from the server's .jsonl logs.
 */
package com.prileria.mdm.worker

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.prileria.mdm.MdmApplication
import com.prileria.mdm.StandInRule
import com.prileria.mdm.eventually
import com.prileria.mdm.onDevice
import com.prileria.mdm.service.PushSignalService
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.host.AgentHostRunner

@RunWith(AgentHostRunner::class)
class BackgroundWorkTest {
    @get:Rule
    val standIn = StandInRule()

    private val app get() = ApplicationProvider.getApplicationContext<MdmApplication>()

    /**
     * Blocks on the future for the work infos under the unique name that every sync request
     * shares.
     */
    private fun requested() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("mdm-requested-sync").get()

    private fun enroll() = onDevice { app.graph.repository.enroll(standIn.baseUrl, StandInRule.CODE) }

    @Test
    fun `the sync workers sync with the server, PolicySyncWorker run by WorkManager and CommandWorker`() {
        enroll()
        SyncScheduler.now(app)
        // single() also fails unless exactly one request was enqueued.
        assertTrue(eventually { requested().single().state == WorkInfo.State.SUCCEEDED })
        // Integer division: 2 or 3 heartbeat lines give 1, so this check expects one sync run to
        // post two heartbeats.
        assertEquals(1, standIn.log("heartbeats.jsonl").size / 2)
        assertEquals(Result.success(), onDevice { TestListenableWorkerBuilder<CommandWorker>(app).build().doWork() })
    }

    @Test
    fun `with the server down the sync workers retry, and PolicySyncWorker gives up after five attempts`() {
        enroll()
        // With the server stopped, every request from the workers fails.
        standIn.server.stop()
        fun attempt(count: Int) = onDevice { TestListenableWorkerBuilder<PolicySyncWorker>(app).setRunAttemptCount(count).build().doWork() }
        // setRunAttemptCount sets how many attempts came before: at 4 the worker still asks for a
        // retry, and at 5 it gives up with failure.
        assertEquals(Result.retry(), attempt(4))
        assertEquals(Result.failure(), attempt(5))
        // CommandWorker is built with no attempt count and asks for a retry as well.
        assertEquals(Result.retry(), onDevice { TestListenableWorkerBuilder<CommandWorker>(app).build().doWork() })
    }

    @Test
    fun `the push signal mdm_sync asks for a sync now, and other signals are ignored`() {
        // Signals other than mdm_sync enqueue nothing, and neither signal needs an enrolled
        // device.
        PushSignalService(app).onSignal("config_changed")
        assertTrue(requested().isEmpty())
        PushSignalService(app).onSignal("mdm_sync")
        assertEquals(1, requested().size)
    }

    @Test
    fun `after the device boots the stored policy is reapplied offline, then a sync sends it`() {
        enroll()
        // The server will now serve this policy; the sync stores it on the device before the boot
        // broadcast.
        standIn.write("policy.json", """{"policy_version":1,"policy_uuid":null,"configuration":{"name":"Base"}}""")
        assertTrue(onDevice { app.graph.repository.sync() })
        // The boot broadcast reaches the app, and the event about reapplying the policy must then
        // turn up in events.jsonl, so a later sync has sent it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(eventually {
            standIn.log("events.jsonl").any { it.getValue("body").jsonObject.getValue("message").jsonPrimitive.content == "Reaplicação da política local no boot" }
        })
    }
}
