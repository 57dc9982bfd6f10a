/*
 * Runs remote management commands stored as CommandEntity records and stores a TERMINAL JSON
 * result for each. execute first marks a command EXECUTING with the current boot count, then
 * dispatches on the command name and finishes through terminal. Package installs, package removals
 * and reboots return early and leave the EXECUTING record behind. reconcile settles those
 * leftovers later: a reboot counts as applied once the boot count rises, package work follows the
 * deployment service's state, and anything else fails without being repeated.
 */
package com.prileria.mdm.service

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.prileria.mdm.data.AgentDao
import com.prileria.mdm.data.CommandEntity
import com.prileria.mdm.domain.KioskPolicy
import com.prileria.mdm.domain.Operation
import com.prileria.mdm.domain.OperationStatus
import com.prileria.mdm.network.ApiFactory
import com.prileria.mdm.network.string
import com.prileria.mdm.policy.CapabilityChecker
import com.prileria.mdm.policy.KioskManager
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class CommandExecutor(
    private val context: Context,
    private val dao: AgentDao,
    private val authority: CapabilityChecker,
    private val kiosk: KioskManager,
    private val deployment: PackageDeploymentService
) {
    /**
     * The caller supplies syncPolicy, and its Boolean alone decides the SYNC_POLICY outcome.
     */
    suspend fun execute(command: CommandEntity, syncPolicy: suspend () -> Boolean) {
        // A command expiring exactly now counts as expired. A malformed expiresAt throws here,
        // before the try block.
        if (Instant.parse(command.expiresAt) <= Instant.now()) { terminal(command, Operation(OperationStatus.FAILED, "Comando expirado antes da execução")); return }
        // Saving the boot count before any effect lets reconcile detect a completed reboot. The
        // count is -1 when the setting is unavailable.
        val executing = command.copy(state = "EXECUTING", bootCount = bootCount()); dao.saveCommand(executing)
        // CancellationException is rethrown, so a cancelled coroutine leaves the EXECUTING record
        // for reconcile. SecurityException and any other exception become FAILED results.
        try {
            // Every command parses its payload, so a payload that is not a JSON object fails even
            // commands that never read it.
            val payload = ApiFactory.json.parseToJsonElement(command.payload).jsonObject
            val operation = when (command.command) {
                "SYNC_POLICY" -> if (syncPolicy()) Operation(OperationStatus.APPLIED) else Operation(OperationStatus.FAILED, "Política não aplicada integralmente")
                "REFRESH_DEVICE_INFO" -> Operation(OperationStatus.APPLIED, "Inventário enviado neste ciclo de sincronização")
                "ENTER_KIOSK" -> kiosk.apply(KioskPolicy(true, payload.getValue("packages").jsonArray.map { it.jsonPrimitive.content }))
                "EXIT_KIOSK" -> kiosk.apply(KioskPolicy(false))
                "LOCK_DEVICE" -> if (!authority.owner) Operation(OperationStatus.UNSUPPORTED, "Bloqueio requer autoridade administrativa") else {
                    // The 700 ms pause gives Android time to lock before the state is checked.
                    authority.dpm.lockNow(); delay(700)
                    val keyguard = context.getSystemService(KeyguardManager::class.java)
                    val power = context.getSystemService(PowerManager::class.java)
                    // Either a locked keyguard or a non-interactive screen is accepted as
                    // confirmation.
                    if (keyguard.isDeviceLocked || !power.isInteractive) Operation(OperationStatus.APPLIED) else Operation(OperationStatus.FAILED, "O Android não confirmou o bloqueio")
                }
                // Package operations stay in EXECUTING; their outcome is settled by reconcile()
                "INSTALL_APPLICATION" -> { deployment.install(command.uuid, payload.string("package_name"), payload.string("download_url"), payload.string("sha256")); return }
                "REMOVE_APPLICATION" -> { deployment.remove(command.uuid, payload.string("package_name")); return }
                "REBOOT_DEVICE" -> if (authority.deviceOwner && authority.sdk >= Build.VERSION_CODES.N) { authority.dpm.reboot(authority.admin); return } else Operation(OperationStatus.UNSUPPORTED, "Reinício requer Device Owner e Android 7+")
                else -> Operation(OperationStatus.UNSUPPORTED, "Comando não suportado; WIPE_DEVICE está desativado")
            }
            // Only branches that produced an Operation reach this line.
            terminal(executing, operation)
        } catch (cause: CancellationException) { throw cause } catch (_: SecurityException) { terminal(executing, Operation(OperationStatus.FAILED, "Android recusou a autoridade administrativa")) } catch (_: Exception) { terminal(executing, Operation(OperationStatus.FAILED, "Falha na execução; verifique diagnóstico local")) }
    }

    suspend fun reconcile(command: CommandEntity) {
        // The bootCount >= 0 test excludes the -1 fallback. For example, a stored count of 12 with
        // a current count of 13 marks the reboot applied.
        if (command.command == "REBOOT_DEVICE" && command.bootCount >= 0 && bootCount() > command.bootCount) { terminal(command, Operation(OperationStatus.APPLIED, "Novo boot observado após a solicitação")); return }
        if (command.command in setOf("INSTALL_APPLICATION", "REMOVE_APPLICATION")) {
            // PENDING keeps waiting only until expiry, after which it falls through to failure. A
            // null state also falls through.
            when (val state = deployment.state(command.uuid)) {
                "PENDING" -> if (Instant.parse(command.expiresAt) > Instant.now()) return
                "SUCCESS" -> { terminal(command, Operation(OperationStatus.APPLIED, "PackageInstaller confirmou a operação")); return }
                else -> if (state != null) { terminal(command, Operation(OperationStatus.FAILED, "PackageInstaller: $state")); return }
            }
        }
        // The effect is not retried, because its outcome cannot be confirmed.
        terminal(command, Operation(OperationStatus.FAILED, "Execução interrompida ou resultado incerto; efeito não repetido automaticamente"))
    }
    suspend fun terminal(command: CommandEntity, operation: Operation) { dao.saveCommand(command.copy(state = "TERMINAL", result = result(operation))) }
    private fun result(operation: Operation) = buildJsonObject {
        // Only APPLIED maps to "executed". UNSUPPORTED and FAILED both report "failed".
        put("status", if (operation.status == OperationStatus.APPLIED) "executed" else "failed")
        // The outcome is the lowercase enum name, for example "unsupported".
        putJsonObject("result") { put("outcome", operation.status.name.lowercase()); if (operation.detail.isNotEmpty()) put("detail", operation.detail) }
        // The error text is capped at 1000 characters and falls back to a default when the detail
        // is empty.
        if (operation.status != OperationStatus.APPLIED) put("error_message", operation.detail.take(1000).ifEmpty { "Operação falhou" })
    }.toString()
    /**
     * Reads the global boot counter, returning -1 if the setting is absent.
     */
    @Suppress("DEPRECATION")
    private fun bootCount() = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
}
