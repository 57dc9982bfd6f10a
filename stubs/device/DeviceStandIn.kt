// Part of the device's stand-in: Robolectric plays the Android device, and these shadows complete it
// where it leaves out what the agent relies on. DevicePolicyManager: each admin's own user
// restrictions and the global ones, screen capture, reboot (a boot count that grows), profile name
// and enabling. ActivityManager: lock task follows the activity last started with lock task enabled
// while its package stays on the allowlist. PackageInstaller: the installer answers each committed
// session and uninstall as Android does, with EXTRA_STATUS, and installs or removes the package.
// Named in robolectric.properties; provision() and install() set up the device for the start and tests.
package stubs.device

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.UserManager
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

private val device get() = RuntimeEnvironment.getApplication()

@Implements(DevicePolicyManager::class)
class DevicePolicyStandIn : ShadowDevicePolicyManager() {
    private val own = mutableSetOf<String>()
    private val elsewhere = mutableSetOf<String>()
    private var screenCaptureDisabled = false
    var profileName: String? = null
        private set
    var profileEnabled = false
        private set

    private val users get() = shadowOf(device.getSystemService(UserManager::class.java))

    /** Another source (the system, another admin) holds [key] on this user: clearing ours leaves it in force. */
    fun imposeElsewhere(key: String) {
        elsewhere += key
        users.setUserRestriction(Process.myUserHandle(), key, true)
    }

    @Implementation
    override fun addUserRestriction(admin: ComponentName, key: String) {
        super.addUserRestriction(admin, key)
        own += key
    }

    @Implementation
    override fun clearUserRestriction(admin: ComponentName, key: String) {
        super.clearUserRestriction(admin, key)
        own -= key
        if (key in elsewhere) users.setUserRestriction(Process.myUserHandle(), key, true)
    }

    @Implementation
    protected fun getUserRestrictions(admin: ComponentName): Bundle = Bundle().apply { own.forEach { putBoolean(it, true) } }

    @Implementation
    protected fun getUserRestrictionsGlobally(): Bundle = device.getSystemService(UserManager::class.java).userRestrictions

    @Implementation
    protected fun setScreenCaptureDisabled(admin: ComponentName, disabled: Boolean) {
        screenCaptureDisabled = disabled
    }

    @Implementation
    protected fun getScreenCaptureDisabled(admin: ComponentName?): Boolean = screenCaptureDisabled

    @Implementation
    protected fun reboot(admin: ComponentName) {
        Settings.Global.putInt(device.contentResolver, Settings.Global.BOOT_COUNT, bootCount() + 1)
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
        private fun bootCount() = Settings.Global.getInt(device.contentResolver, Settings.Global.BOOT_COUNT, 0)

        /** The device has booted once, and provisioning gave [admin] "device" or "profile" ownership (else none). */
        fun provision(admin: ComponentName, ownership: String?) {
            Settings.Global.putInt(device.contentResolver, Settings.Global.BOOT_COUNT, maxOf(1, bootCount()))
            if (ownership != "device" && ownership != "profile") return
            val policies = shadowOf(device.getSystemService(DevicePolicyManager::class.java))
            policies.setActiveAdmin(admin)
            if (ownership == "device") policies.setDeviceOwner(admin) else policies.setProfileOwner(admin)
        }

        /** Installs [packageName] with a launcher activity. */
        fun install(packageName: String) {
            val packages = shadowOf(device.packageManager)
            packages.installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = ApplicationInfo().apply { this.packageName = packageName } })
            val main = ComponentName(packageName, "$packageName.Main")
            packages.addActivityIfNotPresent(main)
            packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }
}

/** The installer's answer: the status broadcast that Android sends, here always a success. */
private fun answer(receiver: IntentSender) = Handler(Looper.getMainLooper()).post {
    receiver.sendIntent(device, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
}

@Implements(ActivityManager::class)
class ActivityManagerStandIn : ShadowActivityManager() {
    @Implementation
    override fun getLockTaskModeState(): Int {
        val last = shadowOf(device).peekNextStartedActivityForResult()
        val packageName = last?.intent?.component?.packageName ?: last?.intent?.`package`
        val permitted = packageName != null && device.getSystemService(DevicePolicyManager::class.java).isLockTaskPermitted(packageName)
        return if (permitted && last?.options?.getBoolean("android:activity.lockTaskMode") == true) ActivityManager.LOCK_TASK_MODE_LOCKED
        else super.getLockTaskModeState()
    }
}

@Implements(PackageInstaller::class)
class PackageInstallerStandIn : ShadowPackageInstaller() {
    @Implementation
    override fun uninstall(packageName: String, statusReceiver: IntentSender) {
        super.uninstall(packageName, statusReceiver)
        shadowOf(device.packageManager).removePackage(packageName)
        answer(statusReceiver)
    }
}

@Implements(PackageInstaller.Session::class)
class InstallerSessionStandIn : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        super.commit(statusReceiver)
        val session = device.packageManager.packageInstaller.getSessionInfo(ReflectionHelpers.getField(this, "sessionId"))
        session?.appPackageName?.let { DevicePolicyStandIn.install(it) }
        answer(statusReceiver)
    }
}
