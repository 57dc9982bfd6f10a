/*
 * Reports what management authority the agent holds, and exposes DevicePolicyManager with the
 * admin component for the policy managers. Ownership flags are recomputed on every read. commands
 * derives the advertised command list from those flags and the sdk level.
 */
package com.prileria.mdm.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.UserManager
import com.prileria.mdm.receiver.MdmDeviceAdminReceiver

class CapabilityChecker(context: Context, val sdk: Int=Build.VERSION.SDK_INT, val admin: ComponentName=ComponentName(context, MdmDeviceAdminReceiver::class.java)) {
    private val userManager = context.getSystemService(UserManager::class.java)
    val dpm = context.getSystemService(DevicePolicyManager::class.java)
    private val packageName = context.packageName
    val adminActive get() = dpm.isAdminActive(admin)
    val deviceOwner get() = dpm.isDeviceOwnerApp(packageName)
    val profileOwner get() = dpm.isProfileOwnerApp(packageName)
    val owner get() = deviceOwner || profileOwner
    val managementMode get() = when { deviceOwner -> "device_owner"; profileOwner -> "profile_owner"; else -> "unmanaged" }
    /**
     * Returns true only when the admin-set or global flag and UserManager's effective view both
     * equal blocked. For example, blocked=true with the admin flag set but hasUserRestriction
     * false returns false.
     */
    fun restrictionVerified(key: String, blocked: Boolean): Boolean {
        val local=dpm.getUserRestrictions(admin).getBoolean(key,false)
        // On Android 14+ the globally applied restrictions are checked as well.
        val global = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) dpm.getUserRestrictionsGlobally().getBoolean(key,false) else false
        return (local || global) == blocked && userManager.hasUserRestriction(key)==blocked
    }

    /**
     * Example: a profile owner at any level gets SYNC_POLICY, REFRESH_DEVICE_INFO and LOCK_DEVICE,
     * while a device owner on API 24+ gets all eight.
     */
    fun commands(): List<String> = buildList {
        add("SYNC_POLICY")
        add("REFRESH_DEVICE_INFO")
        if (owner) add("LOCK_DEVICE")
        if (deviceOwner && sdk >= Build.VERSION_CODES.N) add("REBOOT_DEVICE")
        if (deviceOwner) {
            add("ENTER_KIOSK")
            add("EXIT_KIOSK")
            add("INSTALL_APPLICATION")
            add("REMOVE_APPLICATION")
        }
    }
}
