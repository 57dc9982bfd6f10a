/*
 * Finishes enrollment after device provisioning and returns false unless the agent is an owner. As
 * profile owner it first names and enables the work profile. Stored credentials count as already
 * enrolled. Otherwise it enrolls through the repository using the server URL and token from the
 * provisioning admin extras, but only if the URL matches the built-in server.
 */
package com.prileria.mdm.service

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.PersistableBundle
import com.prileria.mdm.AgentGraph
import com.prileria.mdm.network.ApiFactory
import java.util.concurrent.CancellationException

class ProvisioningService(private val graph: AgentGraph) {
    suspend fun complete(intent: Intent, replacementToken: String? = null): Boolean {
        if (!graph.authority.owner) return false
        if (graph.authority.profileOwner) {
            graph.authority.dpm.setProfileName(graph.authority.admin, "MDM Corporativo")
            graph.authority.dpm.setProfileEnabled(graph.authority.admin)
        }
        if (graph.credentials.read() != null) return true
        val extras = intent.getParcelableExtra<PersistableBundle>(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        val base = extras?.getString("base_url") ?: "https://mdm.corp.example/api/v1/"
        // Only the built-in server is accepted for provisioning
        if (ApiFactory.normalizedBase(base) != ApiFactory.normalizedBase("https://mdm.corp.example/api/v1/")) return false
        // A non-blank replacement token wins over the extras token, and with neither present
        // enrollment is refused.
        val token = replacementToken?.takeIf { it.isNotBlank() } ?: extras?.getString("enrollment_token") ?: return false
        return try {
            graph.repository.enroll(base, token); true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            graph.logs.record("PROVISIONING_ENROLLMENT_FAILED")
            false
        }
    }
}
