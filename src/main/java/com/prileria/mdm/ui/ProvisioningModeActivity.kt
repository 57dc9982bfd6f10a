/*
 * Answers the system's provisioning mode request on Android 12 and later, and finishes at once
 * without showing any UI. It reads the modes the system allows, prefers fully managed over managed
 * profile, and returns that choice with RESULT_OK. Any other case returns RESULT_CANCELED.
 */
package com.prileria.mdm.ui

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity

/**
 * Responde ao pedido de modo de provisionamento do Android, preferindo o
 * dispositivo totalmente gerenciado e, na falta dele, o perfil de trabalho.
 */
class ProvisioningModeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An older SDK or any other action means there is no request to answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            intent.action != DevicePolicyManager.ACTION_GET_PROVISIONING_MODE
        ) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        // A missing extra becomes an empty list, so both checks below fail and the result is a
        // cancel.
        val allowed = intent.getIntegerArrayListExtra(
            DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES,
        ).orEmpty()
        // Branch order sets the preference. When both modes are allowed, fully managed is chosen.
        val selected = when {
            DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE in allowed ->
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE
            DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE in allowed ->
                DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE
            else -> null
        }
        if (selected == null) {
            setResult(RESULT_CANCELED)
        } else {
            val result = Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, selected)
            // The sensors permission grant opt-out flag is sent as true only with the fully
            // managed mode.
            if (selected == DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE) {
                result.putExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_SENSORS_PERMISSION_GRANT_OPT_OUT,
                    true,
                )
            }
            setResult(RESULT_OK, result)
        }
        finish()
    }
}
