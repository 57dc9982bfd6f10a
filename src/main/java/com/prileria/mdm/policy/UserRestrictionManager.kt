/*
 * Turns a restriction name from a policy into one or more UserManager restriction keys. It checks
 * owner status and SDK level, then adds or clears each key through the device policy manager.
 * Afterwards it reads each key back through restrictionVerified and reports the outcome as an
 * Operation. The named setters are fixed-name shortcuts to set.
 */
package com.prileria.mdm.policy

import android.os.Build
import android.os.UserManager
import com.prileria.mdm.domain.Operation
import com.prileria.mdm.domain.OperationStatus

class UserRestrictionManager(private val authority: CapabilityChecker) {
    /**
     * sdk is the minimum API level for the key. deviceOnly means device owner is needed as well as
     * owner.
     */
    private data class Entry(val key: String, val sdk: Int, val deviceOnly: Boolean)

    /**
     * A name not in this map returns UNSUPPORTED. remove_users, config_credentials,
     * modify_accounts and usb_file_transfer have no named setter and can be reached only through
     * set.
     */
    private val entries = mapOf(
        "install_apps" to Entry(UserManager.DISALLOW_INSTALL_APPS, Build.VERSION_CODES.LOLLIPOP, false),
        "unknown_sources" to Entry(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, Build.VERSION_CODES.LOLLIPOP, false),
        "uninstall_apps" to Entry(UserManager.DISALLOW_UNINSTALL_APPS, Build.VERSION_CODES.LOLLIPOP, false),
        "add_users" to Entry(UserManager.DISALLOW_ADD_USER, Build.VERSION_CODES.LOLLIPOP, true),
        "remove_users" to Entry(UserManager.DISALLOW_REMOVE_USER, Build.VERSION_CODES.LOLLIPOP, true),
        "user_switching" to Entry(UserManager.DISALLOW_USER_SWITCH, Build.VERSION_CODES.P, true),
        "factory_reset" to Entry(UserManager.DISALLOW_FACTORY_RESET, Build.VERSION_CODES.LOLLIPOP, true),
        "safe_boot" to Entry(UserManager.DISALLOW_SAFE_BOOT, Build.VERSION_CODES.M, true),
        "debugging_features" to Entry(UserManager.DISALLOW_DEBUGGING_FEATURES, Build.VERSION_CODES.LOLLIPOP, true),
        "config_credentials" to Entry(UserManager.DISALLOW_CONFIG_CREDENTIALS, Build.VERSION_CODES.LOLLIPOP, false),
        "modify_accounts" to Entry(UserManager.DISALLOW_MODIFY_ACCOUNTS, Build.VERSION_CODES.LOLLIPOP, false),
        "usb_file_transfer" to Entry(UserManager.DISALLOW_USB_FILE_TRANSFER, Build.VERSION_CODES.LOLLIPOP, true),
    )

    fun set(name: String, blocked: Boolean): Operation {
        val entry = entries[name] ?: return Operation(OperationStatus.UNSUPPORTED, "Restrição desconhecida")
        /**
         * Example: "user_switching" on API 27 fails the check because it needs P (28). "safe_boot"
         * is refused when owner is true but deviceOwner is false.
         */
        if (!authority.owner || (entry.deviceOnly && !authority.deviceOwner) || authority.sdk < entry.sdk) {
            return Operation(OperationStatus.UNSUPPORTED, "Requer autoridade e versão Android compatíveis")
        }
        return try {
            // No Android 10+, o Device Owner também bloqueia fontes desconhecidas globalmente.
            val keys = buildList {
                add(entry.key)
                // Example: blocking "unknown_sources" as device owner on API 29 writes two keys;
                // on API 28, or as a non-device owner, it writes only one.
                if (name == "unknown_sources" && authority.sdk >= Build.VERSION_CODES.Q && authority.deviceOwner) {
                    add(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY)
                }
            }
            // Keys are written in order; if the second write throws, the first one stays applied.
            keys.forEach { key ->
                if (blocked) authority.dpm.addUserRestriction(authority.admin, key)
                else authority.dpm.clearUserRestriction(authority.admin, key)
            }
            // The read-back checks every key written, including the global one, and all() stops at
            // the first mismatch.
            if (!keys.all { authority.restrictionVerified(it, blocked) }) {
                Operation(OperationStatus.FAILED, "Leitura da restrição não confirmou o valor solicitado")
            } else Operation(OperationStatus.APPLIED)
        } catch (_: SecurityException) {
            // A refusal by the system is a failure, while an unknown key below is treated as
            // unsupported on this build.
            Operation(OperationStatus.FAILED, "Restrição recusada pelo sistema")
        } catch (_: IllegalArgumentException) {
            Operation(OperationStatus.UNSUPPORTED, "Restrição não suportada nesta implementação Android")
        }
    }

    /**
     * Each shortcut passes a fixed map key, so it gets the same authority, version and
     * verification checks as a direct call to set.
     */
    fun setInstallAppsBlocked(blocked: Boolean) = set("install_apps", blocked)
    fun setUnknownSourcesBlocked(blocked: Boolean) = set("unknown_sources", blocked)
    fun setUninstallAppsBlocked(blocked: Boolean) = set("uninstall_apps", blocked)
    fun setUserCreationBlocked(blocked: Boolean) = set("add_users", blocked)
    fun setUserSwitchingBlocked(blocked: Boolean) = set("user_switching", blocked)
    fun setFactoryResetBlocked(blocked: Boolean) = set("factory_reset", blocked)
    fun setSafeBootBlocked(blocked: Boolean) = set("safe_boot", blocked)
    fun setDebuggingBlocked(blocked: Boolean) = set("debugging_features", blocked)
}
