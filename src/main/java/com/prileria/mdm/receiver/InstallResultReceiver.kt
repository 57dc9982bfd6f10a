/*
 * Turns a package installer status broadcast into a diagnostic record keyed by the deployment
 * operation id, then schedules a sync, while holding the broadcast open for the coroutine's work.
 */
package com.prileria.mdm.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.prileria.mdm.MdmApplication
import com.prileria.mdm.data.DiagnosticEntity
import com.prileria.mdm.worker.SyncScheduler
import kotlinx.coroutines.launch

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an operation id are dropped before goAsync is ever called.
        val id = intent.getStringExtra("operation_id") ?: return
        // A missing status reads as STATUS_FAILURE, so it is stored as FAILED plus its numeric
        // code.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val state = when (status) {
            PackageInstaller.STATUS_SUCCESS -> "SUCCESS"
            PackageInstaller.STATUS_PENDING_USER_ACTION -> "USER_ACTION_REQUIRED"
            else -> "FAILED:$status"
        }
        // The finally block must call finish, or the held broadcast is never released.
        val pending = goAsync()
        val app = context.applicationContext as MdmApplication
        app.scope.launch {
            // Record the install outcome and trigger a sync; always release the broadcast.
            try {
                app.graph.dao.diagnostic(DiagnosticEntity("deployment.$id", state))
                SyncScheduler.now(context)
            } finally { pending.finish() }
        }
    }
}
