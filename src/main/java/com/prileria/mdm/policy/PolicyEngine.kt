/*
 * Turns a desired PolicyConfiguration, compared with an optional previous one, into PolicyPort
 * calls in a fixed order: restrictions, hardware, applications, then kiosk. Each call goes through
 * safely, so one failing call becomes a FAILED Operation and the remaining calls still run.
 * Results go into an insertion-ordered map, so the summary lists keys in call order.
 */
package com.prileria.mdm.policy

import com.prileria.mdm.domain.ApplicationPolicy
import com.prileria.mdm.domain.KioskPolicy
import com.prileria.mdm.domain.Operation
import com.prileria.mdm.domain.OperationStatus
import com.prileria.mdm.domain.PolicyConfiguration
import com.prileria.mdm.domain.PolicyResult
import java.time.Instant
import java.util.concurrent.CancellationException

/** Aplica um manifesto de política pelo PolicyPort e resume as operações resultantes. */
class PolicyEngine(private val port: PolicyPort) {
    suspend fun apply(
        version: Long,
        configuration: PolicyConfiguration,
        previous: PolicyConfiguration? = null
    ): PolicyResult {
        // A negative version throws before any port call is made.
        require(version >= 0)
        val operations = linkedMapOf<String, Operation>()

        // Chaves que só existem no manifesto anterior são reenviadas como desbloqueadas.
        val restrictionKeys = configuration.restrictions.keys + previous?.restrictions?.keys.orEmpty() +
            if (configuration.installation != null || previous?.installation != null) setOf("install_apps") else emptySet()
        for (key in restrictionKeys) {
            // A restriction is blocked only when its value is explicitly false. A key found only
            // in previous reads as null here, so it is sent unblocked. install_apps follows
            // installation when that is set, and otherwise falls back to the restrictions map.
            val blocked = if (key == "install_apps" && configuration.installation != null)
                (configuration.installation == "blocked")
            else configuration.restrictions[key] == false
            operations[key] = safely { port.restriction(key, blocked) }
        }

        val hardwareKeys = configuration.hardware.keys + previous?.hardware?.keys.orEmpty()
        // A hardware key that is missing from the new configuration defaults to true.
        for (key in hardwareKeys) operations["hardware.$key"] = safely { port.hardware(key, configuration.hardware[key] ?: true) }

        val desiredPackages = configuration.application_policies.map { it.package_name }.toSet()
        // Packages dropped from the manifest are re-sent with state ALLOWED.
        for (previousApp in previous?.application_policies.orEmpty().filter { it.package_name !in desiredPackages })
            operations["application.${previousApp.package_name}"] =
                safely { port.application(previousApp.copy(state = "ALLOWED")) }

        for (application in configuration.application_policies)
            // If a package is listed twice, the later entry overwrites the earlier one under the
            // same key.
            operations["application.${application.package_name}"] = safely { port.application(application) }

        if (configuration.kiosk != null || previous?.kiosk != null)
            // When kiosk is removed, a default KioskPolicy() is sent in its place.
            operations["kiosk"] = safely { port.kiosk(configuration.kiosk ?: KioskPolicy()) }

        val unsupported = operations.filterValues { it.status == OperationStatus.UNSUPPORTED }.keys.toList()
        val failed = operations.filterValues { it.status == OperationStatus.FAILED }.keys.toList()
        // Success requires no UNSUPPORTED or FAILED operations. Every operation that is not
        // APPLIED contributes its detail.
        return PolicyResult(
            version,
            unsupported.isEmpty() && failed.isEmpty(),
            Instant.now().toString(),
            operations.filterValues { it.status == OperationStatus.APPLIED }.keys.toList(),
            unsupported,
            failed,
            operations.filterValues { it.status != OperationStatus.APPLIED }.mapValues { it.value.detail }
        )
    }

    /**
     * CancellationException is rethrown so coroutine cancellation propagates. It must be caught
     * before the generic Exception clause, or cancellation would be turned into a FAILED result.
     */
    private suspend fun safely(block: suspend () -> Operation): Operation = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (_: SecurityException) {
        Operation(OperationStatus.FAILED, "Autoridade recusada pelo Android")
    } catch (_: IllegalArgumentException) {
        Operation(OperationStatus.FAILED, "Configuração não aceita pelo Android")
    } catch (_: Exception) {
        Operation(OperationStatus.FAILED, "Operação administrativa falhou")
    }

}
