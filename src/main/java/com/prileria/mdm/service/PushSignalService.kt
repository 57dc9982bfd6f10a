/*
 * Maps push signals to work: only the type "mdm_sync" triggers an immediate sync, and every other
 * type is ignored.
 */
package com.prileria.mdm.service

import android.content.Context
import com.prileria.mdm.worker.SyncScheduler

class PushSignalService(private val context: Context) {
    fun onSignal(type: String) { if (type == "mdm_sync") SyncScheduler.now(context) }
}
