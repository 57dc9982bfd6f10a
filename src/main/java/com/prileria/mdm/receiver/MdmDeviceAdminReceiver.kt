package com.prileria.mdm.receiver

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import com.prileria.mdm.worker.SyncScheduler

class MdmDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // After the device boots, the stored policy is reapplied offline before the next sync.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) SyncScheduler.now(context, reapply = true)
        else super.onReceive(context, intent)
    }
}
