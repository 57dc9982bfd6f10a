/*
 * Sends PackageInstaller-style result broadcasts straight to InstallResultReceiver. Each one with
 * an operation_id must be stored as a deployment.<id> diagnostic, and together they must leave a
 * single unique mdm-requested-sync work entry.
 */
package com.prileria.mdm.receiver

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.prileria.mdm.MdmApplication
import com.prileria.mdm.eventually
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.host.AgentHostRunner

@RunWith(AgentHostRunner::class)
class InstallResultReceiverTest {
    @Test
    fun `the installer's broadcast stores each outcome and asks for a sync, and one without operation_id is dropped`() {
        val app = ApplicationProvider.getApplicationContext<MdmApplication>()
        fun broadcast(id: String?, status: Int) = app.sendBroadcast(Intent(app, InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).apply { if (id != null) putExtra("operation_id", id) })
        // Each status lands under deployment.<id>: success as SUCCESS, pending user action as
        // USER_ACTION_REQUIRED, and a failure as FAILED: followed by its numeric status.
        broadcast("a", PackageInstaller.STATUS_SUCCESS)
        broadcast("b", PackageInstaller.STATUS_PENDING_USER_ACTION)
        broadcast("c", PackageInstaller.STATUS_FAILURE_ABORTED)
        // This broadcast has no operation_id, so nothing is stored for it and the expected map has
        // exactly three keys.
        broadcast(null, PackageInstaller.STATUS_SUCCESS)
        val expected = mapOf("deployment.a" to "SUCCESS", "deployment.b" to "USER_ACTION_REQUIRED", "deployment.c" to "FAILED:3")
        assertTrue(eventually { app.graph.dao.diagnostics().filter { it.key.startsWith("deployment.") }.associate { it.key to it.value } == expected })
        // Several broadcasts still produce one work info, because the sync is enqueued under the
        // unique name mdm-requested-sync.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("mdm-requested-sync").get().size)
    }
}
