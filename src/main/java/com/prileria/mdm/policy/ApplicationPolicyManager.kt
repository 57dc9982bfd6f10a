/*
 * Enforces a per-package application state through package suspension. It rejects unsupported
 * setups and self-suspension, and hands missing REQUIRED or KIOSK packages to
 * PackageDeploymentService. It suspends or unsuspends installed packages, then confirms the result
 * by reading the suspension flag back.
 */
package com.prileria.mdm.policy

import android.content.Context
import android.os.Build
import com.prileria.mdm.domain.ApplicationPolicy
import com.prileria.mdm.domain.Operation
import com.prileria.mdm.domain.OperationStatus
import com.prileria.mdm.service.PackageDeploymentService
import java.util.concurrent.CancellationException

class ApplicationPolicyManager(private val context: Context, private val authority: CapabilityChecker,
    private val deployment: PackageDeploymentService) {
    suspend fun apply(policy: ApplicationPolicy): Operation {
        // Package suspension needs API 24 and owner rights.
        if (!authority.owner || authority.sdk < Build.VERSION_CODES.N) return Operation(OperationStatus.UNSUPPORTED, "Política de aplicações requer Device Owner ou Profile Owner")
        if (policy.package_name == context.packageName && policy.state=="BLOCKED") return Operation(OperationStatus.FAILED, "O agente não pode suspender o próprio pacote")
        return try {
            val suspended = policy.state == "BLOCKED"
            // A package counts as installed only if getPackageInfo does not throw.
            val installed = runCatching { context.packageManager.getPackageInfo(policy.package_name, 0) }.isSuccess
            // For a missing package, BLOCKED fails, REQUIRED and KIOSK trigger installation, and
            // any other state counts as applied.
            if (!installed && suspended) {
                return Operation(OperationStatus.FAILED, "Pacote ausente; suspensão não pode impedir sua instalação futura")
            }
            if (!installed && policy.state in setOf("REQUIRED","KIOSK")) {
                return deployment.ensureInstalled(policy)
            }
            if (!installed) return Operation(OperationStatus.APPLIED, "Pacote permitido e ainda não instalado")
            // The returned array lists packages the system could not change, so any entry means
            // failure.
            val failed = authority.dpm.setPackagesSuspended(authority.admin, arrayOf(policy.package_name), suspended)
            if (failed.isNotEmpty()) return Operation(OperationStatus.FAILED, "O sistema recusou suspender ou liberar este pacote protegido")
            if (authority.dpm.isPackageSuspended(authority.admin, policy.package_name) == suspended) Operation(OperationStatus.APPLIED)
            else Operation(OperationStatus.FAILED, "Suspensão não confirmada")
        } catch (e: CancellationException) {
            throw e
        } catch (e: SecurityException) {
            Operation(OperationStatus.FAILED, "Suspensão recusada pelo Android")
        } catch (e: Exception) {
            Operation(OperationStatus.FAILED, "Falha ao consultar ou aplicar suspensão")
        }
    }
}
