/*
 * Builds the agent's object graph once per process and exposes each collaborator as a property.
 * The Room DAO and the capability checker come first because most later components receive them.
 * The deployment service is shared by application policy and command execution, and the kiosk
 * manager by the policy port and the executor. Everything converges on the repository, which gets
 * the DAO, credentials, device information, policy engine, executor and log.
 */
package com.prileria.mdm

import android.content.Context
import androidx.room.Room
import com.prileria.mdm.data.AgentDao
import com.prileria.mdm.data.AgentDatabase
import com.prileria.mdm.policy.AndroidPolicyPort
import com.prileria.mdm.policy.ApplicationPolicyManager
import com.prileria.mdm.policy.CapabilityChecker
import com.prileria.mdm.policy.KioskManager
import com.prileria.mdm.policy.PolicyEngine
import com.prileria.mdm.policy.UserRestrictionManager
import com.prileria.mdm.repository.AgentRepository
import com.prileria.mdm.security.SecureCredentialStore
import com.prileria.mdm.service.CommandExecutor
import com.prileria.mdm.service.DeviceInformationService
import com.prileria.mdm.service.PackageDeploymentService
import com.prileria.mdm.util.PrivateLog

class AgentGraph(context: Context) {
    /**
     * The deployment service, the executor and the repository all share this one DAO instance.
     */
    val dao: AgentDao = Room.databaseBuilder(context, AgentDatabase::class.java, "mdm-agent.db").build().dao()
    val authority = CapabilityChecker(context)
    val kiosk = KioskManager(context, authority)
    val credentials = SecureCredentialStore(context)
    val logs = PrivateLog(context)
    val deployment = PackageDeploymentService(context, dao, authority)
    val restrictions = UserRestrictionManager(authority)
    val applications = ApplicationPolicyManager(context, authority, deployment)
    val engine = PolicyEngine(AndroidPolicyPort(authority, restrictions, applications, kiosk))
    val executor = CommandExecutor(context, dao, authority, kiosk, deployment)
    val repository = AgentRepository(
        context,
        credentials,
        dao,
        authority,
        DeviceInformationService(context, authority),
        engine,
        executor,
        logs,
    )
}
