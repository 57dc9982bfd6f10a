/*
 * Puts the device into Android lock task (kiosk) mode, or takes it out, as a KioskPolicy asks, and
 * returns an Operation with the result. When enabling, it checks the package list, sets it as the
 * lock task allowlist, checks that every package is permitted, then launches the first package. On
 * Android 9 and later the launch uses a lock-task activity option; on older versions it calls
 * startLockTask on the agent's own activity held in foregroundActivity. When disabling, it clears
 * the allowlist and stops lock task if the device is locked. Either way it waits one second and
 * reads the system lock task state to confirm the change.
 */
package com.prileria.mdm.policy

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import com.prileria.mdm.domain.KioskPolicy
import com.prileria.mdm.domain.Operation
import com.prileria.mdm.domain.OperationStatus
import com.prileria.mdm.domain.PolicyParser
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class KioskManager(
    private val context: Context,
    private val authority: CapabilityChecker,
) {
    /**
     * Held weakly so the manager does not keep the activity alive; it is read only by the
     * pre-Android 9 start path and by the disable path, and both treat a cleared reference as no
     * activity.
     */
    var foregroundActivity: WeakReference<Activity?> = WeakReference(null)

    /**
     * Runs on the main dispatcher, so the activity and lock task calls happen there. The caller
     * stays suspended through the one-second confirmation delay.
     */
    suspend fun apply(policy: KioskPolicy): Operation = withContext(Dispatchers.Main) {
        // Returns before any system state is touched when the agent is not device owner.
        if (!authority.deviceOwner) return@withContext Operation(OperationStatus.UNSUPPORTED, "Kiosk requer Device Owner")
        return@withContext try {
            if (policy.enabled) {
                // A failed require throws IllegalArgumentException, which the generic Exception
                // handler below turns into the FAILED "could not change" result.
                require(policy.packages.isNotEmpty() && policy.packages.all(PolicyParser::packageValid))
                // Only this first package is launched; the others are only added to the allowlist.
                val first = policy.packages.first()
                val launch = context.packageManager.getLaunchIntentForPackage(first)
                    ?: return@withContext Operation(OperationStatus.FAILED, "Aplicação kiosk não instalada ou sem atividade inicial")
                authority.dpm.setLockTaskPackages(authority.admin, policy.packages.toTypedArray())
                // If this check fails, the allowlist set on the line above stays in place.
                if (policy.packages.any { !authority.dpm.isLockTaskPermitted(it) }) {
                    return@withContext Operation(OperationStatus.FAILED, "Pacotes kiosk não autorizados pelo sistema")
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val options = ActivityOptions.makeBasic().apply { setLockTaskEnabled(true) }
                    context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options.toBundle())
                } else {
                    val foreground = foregroundActivity.get()
                    // Example: a policy listing another app first on Android 8 gets UNSUPPORTED,
                    // even if an activity is held.
                    if (policy.packages.first() != context.packageName || foreground == null) {
                        return@withContext Operation(OperationStatus.UNSUPPORTED, "Android 8 exige a atividade kiosk do próprio agente em primeiro plano")
                    }
                    foreground.startLockTask()
                }
            } else {
                authority.dpm.setLockTaskPackages(authority.admin, emptyArray())
                // runCatching ignores any failure of stopLockTask, so the state read after the
                // delay decides the result.
                if (foregroundActivity.get() != null &&
                    context.getSystemService(ActivityManager::class.java)
                        .lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED
                ) runCatching { foregroundActivity.get()?.stopLockTask() }
            }
            // Aguarda antes de confirmar o estado lock task.
            delay(1_000)
            val state = context.getSystemService(ActivityManager::class.java).lockTaskModeState
            // Only LOCKED counts as active, so screen pinning (LOCK_TASK_MODE_PINNED) with enabled
            // = true ends as FAILED.
            val active = state == ActivityManager.LOCK_TASK_MODE_LOCKED
            if (active == policy.enabled) Operation(OperationStatus.APPLIED)
            else Operation(OperationStatus.FAILED, "O sistema não confirmou o estado lock task solicitado")
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine can be cancelled; otherwise the Exception
            // handler below would report it as FAILED.
            throw error
        } catch (_: SecurityException) {
            Operation(OperationStatus.FAILED, "Kiosk recusado pelo Android")
        } catch (_: Exception) {
            Operation(OperationStatus.FAILED, "Não foi possível alterar o modo kiosk")
        }
    }
}
