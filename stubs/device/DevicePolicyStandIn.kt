// Part of the device's stand-in: completes Robolectric's DevicePolicyManager with the calls that the
// agent makes and Robolectric leaves unmodelled. Each keeps its state and reads it back; user
// restrictions are the ones Robolectric keeps in UserManager. Named in robolectric.properties.
package stubs.device

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Bundle
import android.os.UserManager
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

@Implements(DevicePolicyManager::class)
class DevicePolicyStandIn : ShadowDevicePolicyManager() {
    private var screenCaptureDisabled = false
    var profileName: String? = null
        private set
    var profileEnabled = false
        private set

    private val context get() = RuntimeEnvironment.getApplication()

    // Only this agent sets restrictions on the stand-in device, so its own and the global ones
    // are those in force.
    @Implementation
    protected fun getUserRestrictions(admin: ComponentName): Bundle =
        context.getSystemService(UserManager::class.java).userRestrictions

    @Implementation
    protected fun getUserRestrictionsGlobally(): Bundle =
        context.getSystemService(UserManager::class.java).userRestrictions

    @Implementation
    protected fun setScreenCaptureDisabled(admin: ComponentName, disabled: Boolean) {
        screenCaptureDisabled = disabled
    }

    @Implementation
    protected fun getScreenCaptureDisabled(admin: ComponentName?): Boolean = screenCaptureDisabled

    // A reboot is seen by the agent as a boot count that has grown.
    @Implementation
    protected fun reboot(admin: ComponentName) {
        val resolver = context.contentResolver
        Settings.Global.putInt(resolver, Settings.Global.BOOT_COUNT, Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, 0) + 1)
    }

    @Implementation
    protected fun setProfileName(admin: ComponentName, name: String) {
        profileName = name
    }

    @Implementation
    protected fun setProfileEnabled(admin: ComponentName) {
        profileEnabled = true
    }

    companion object {
        /** What provisioning gives the agent's admin [admin]: "device" or "profile" ownership, else none. */
        fun provision(admin: ComponentName, ownership: String?) {
            val device = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager::class.java))
            if (ownership != "device" && ownership != "profile") return
            device.setActiveAdmin(admin)
            if (ownership == "device") device.setDeviceOwner(admin) else device.setProfileOwner(admin)
        }
    }
}
