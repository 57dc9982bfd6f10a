/*
 * Applies device policy through Android's DevicePolicyManager. Restrictions, application policy
 * and kiosk policy go to their managers, while hardware toggles are handled here. Each hardware
 * change is written, then read back, and the outcome is reported as an Operation status rather
 * than thrown.
 */
package com.prileria.mdm.policy

import android.os.Build
import android.os.UserManager
import com.prileria.mdm.domain.ApplicationPolicy
import com.prileria.mdm.domain.KioskPolicy
import com.prileria.mdm.domain.Operation
import com.prileria.mdm.domain.OperationStatus

class AndroidPolicyPort(private val authority: CapabilityChecker, private val restrictions: UserRestrictionManager,
    private val applications: ApplicationPolicyManager, private val kiosks: KioskManager): PolicyPort {
    override suspend fun restriction(name: String, blocked: Boolean) = restrictions.set(name, blocked)
    override suspend fun application(policy: ApplicationPolicy) = applications.apply(policy)
    override suspend fun kiosk(policy: KioskPolicy) = kiosks.apply(policy)

    /**
     * Returns UNSUPPORTED without owner rights or for unknown names, and APPLIED only when the
     * read-back state matches; otherwise it returns FAILED.
     */
    override suspend fun hardware(name: String, allowed: Boolean): Operation {
        if (!authority.owner) return Operation(OperationStatus.UNSUPPORTED, "Hardware requer autoridade Android Enterprise")
        return try {
            when (name) {
                "camera" -> authority.dpm.setCameraDisabled(authority.admin, !allowed)
                "screen_capture" -> authority.dpm.setScreenCaptureDisabled(authority.admin, !allowed)
                "bluetooth" -> {
                    // Bluetooth uses the DISALLOW_BLUETOOTH user restriction, is gated on Device
                    // Owner and API 26, and is confirmed through restrictionVerified instead of
                    // the read-back below.
                    if (!authority.deviceOwner || authority.sdk < Build.VERSION_CODES.O) return Operation(OperationStatus.UNSUPPORTED,
                        "Bluetooth requer Device Owner e Android 8+")
                    if (allowed) authority.dpm.clearUserRestriction(authority.admin, UserManager.DISALLOW_BLUETOOTH)
                    else authority.dpm.addUserRestriction(authority.admin, UserManager.DISALLOW_BLUETOOTH)
                    val verified = authority.restrictionVerified(UserManager.DISALLOW_BLUETOOTH, !allowed)
                    if (!verified) return Operation(OperationStatus.FAILED, "Restrição Bluetooth não confirmada")
                }
                else -> return Operation(OperationStatus.UNSUPPORTED, "Hardware desconhecido")
            }
            // The getters called with a null admin report the state aggregated across all admins.
            // If another admin still disables the camera, allowing it yields FAILED. Bluetooth was
            // already verified above, so it simply takes allowed.
            val actual = when (name) {
                "camera" -> !authority.dpm.getCameraDisabled(null)
                "screen_capture" -> !authority.dpm.getScreenCaptureDisabled(null)
                else -> allowed
            }
            if (actual == allowed) Operation(OperationStatus.APPLIED)
            else Operation(OperationStatus.FAILED, "Hardware não confirmou a política")
        } catch (e: SecurityException) {
            Operation(OperationStatus.FAILED, "Política de hardware recusada pelo sistema")
        }
    }
}
