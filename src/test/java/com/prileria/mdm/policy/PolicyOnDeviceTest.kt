/*
 * Runs policies against the device-policy shadows. DevicePolicyStandIn provisions the agent's
 * admin as device or profile owner and installs packages, and StandInRule serves policy.json. The
 * first test enrols and syncs, then checks the PolicyResult stored in the DAO against the platform
 * state: user restrictions, camera, package suspension and lock-task packages. It then syncs an
 * empty policy and checks that everything is released. The second test builds
 * UserRestrictionManager and ApplicationPolicyManager directly to see which operations come back
 * UNSUPPORTED, APPLIED or FAILED by owner mode, SDK level and package presence.
 */
package com.prileria.mdm.policy

import android.app.admin.DevicePolicyManager
import android.os.UserManager
import androidx.test.core.app.ApplicationProvider
import com.prileria.mdm.MdmApplication
import com.prileria.mdm.StandInRule
import com.prileria.mdm.domain.ApplicationPolicy
import com.prileria.mdm.domain.OperationStatus.APPLIED
import com.prileria.mdm.domain.OperationStatus.FAILED
import com.prileria.mdm.domain.OperationStatus.UNSUPPORTED
import com.prileria.mdm.domain.PolicyResult
import com.prileria.mdm.eventually
import com.prileria.mdm.network.ApiFactory
import com.prileria.mdm.onDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.device.DevicePolicyStandIn
import stubs.host.AgentHostRunner

@RunWith(AgentHostRunner::class)
class PolicyOnDeviceTest {
    @get:Rule
    val standIn = StandInRule()

    private val app get() = ApplicationProvider.getApplicationContext<MdmApplication>()
    private val graph get() = app.graph
    private val admin get() = graph.authority.admin
    private val policies get() = app.getSystemService(DevicePolicyManager::class.java)
    /**
     * These are the platform restrictions the first policy turns on. Unknown sources maps to both
     * the local and the global restriction, and DISALLOW_INSTALL_APPS pairs with install_apps in
     * the result, which appears when installation is blocked.
     */
    private val restrictions = listOf(UserManager.DISALLOW_FACTORY_RESET, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY, UserManager.DISALLOW_ADD_USER, UserManager.DISALLOW_INSTALL_APPS)

    /**
     * The configuration argument is pasted into policy.json as raw JSON, and policy_uuid is p
     * followed by the version.
     */
    private fun policy(version: Int, configuration: String) =
        standIn.write("policy.json", """{"policy_version":$version,"policy_uuid":"p$version","configuration":$configuration}""")

    /**
     * Decodes the result JSON stored with the policy row. The !! needs a row to exist, so call
     * this only after a sync.
     */
    private fun result() = onDevice { ApiFactory.json.decodeFromString(PolicyResult.serializer(), graph.dao.policy()!!.result) }

    @Test
    fun `as device owner a policy is applied and read back, and the next one that drops it releases it`() {
        // Provisioning and installs come before enrolment so that the first sync runs with
        // device-owner authority and finds the packages to block and to pin in kiosk mode.
        DevicePolicyStandIn.provision(admin, "device")
        DevicePolicyStandIn.install("com.corp.blocked")
        DevicePolicyStandIn.install("com.corp.kiosk")
        val (url, sha256) = standIn.publishSample()
        // Enrolment runs through onDevice so the main looper keeps moving while the repository
        // works off the main thread.
        onDevice { graph.repository.enroll(standIn.baseUrl, StandInRule.CODE) }
        policy(1, """{"restrictions":{"factory_reset":false,"unknown_sources":false,"add_users":false},"installation":"blocked",
            "hardware":{"camera":false},"kiosk":{"enabled":true,"packages":["com.corp.kiosk"]},"application_policies":[
            {"package_name":"com.corp.blocked","state":"BLOCKED"},
            {"package_name":"com.corp.sample","state":"REQUIRED","download_url":"$url","sha256":"$sha256"}]}""")
        assertTrue(onDevice { graph.repository.sync() })
        // The missing REQUIRED application is being installed, not yet confirmed; everything else is applied.
        assertEquals(listOf("factory_reset", "unknown_sources", "add_users", "install_apps", "hardware.camera",
            "application.com.corp.blocked", "kiosk"), result().appliedRestrictions)
        // The only error is keyed application.<package> for the REQUIRED sample. Its text is the
        // one stored while the installer has not yet answered.
        assertEquals(mapOf("application.com.corp.sample" to "Instalação iniciada; aguardando confirmação do PackageInstaller"), result().errors)
        val users = app.getSystemService(UserManager::class.java)
        assertTrue(restrictions.all(users::hasUserRestriction))
        assertTrue(policies.getCameraDisabled(null))
        assertTrue(policies.isPackageSuspended(admin, "com.corp.blocked"))
        assertArrayEquals(arrayOf("com.corp.kiosk"), policies.getLockTaskPackages(admin))
        // Enabling the kiosk launches an activity of the kiosk package, which Robolectric records
        // as the next started activity.
        assertEquals("com.corp.kiosk", shadowOf(app).peekNextStartedActivity().component!!.packageName)
        // The installer's answer asks for a sync, which confirms the installed application.
        assertTrue(eventually { graph.dao.policy()!!.appliedVersion == 1L })

        // Policy 2 has an empty configuration, so this sync must undo everything policy 1 set.
        policy(2, "{}")
        assertTrue(onDevice { graph.repository.sync() })
        assertTrue(result().success)
        assertTrue(restrictions.none(users::hasUserRestriction))
        assertFalse(policies.getCameraDisabled(null))
        assertFalse(policies.isPackageSuspended(admin, "com.corp.blocked"))
        assertArrayEquals(emptyArray<String>(), policies.getLockTaskPackages(admin))
    }

    @Test
    fun `restrictions and applications are refused without the authority, SDK or package they need, and an unconfirmed read-back fails`() {
        // No owner has been provisioned yet, so both a restriction and an application block are
        // UNSUPPORTED.
        val unmanaged = UserRestrictionManager(CapabilityChecker(app))
        assertEquals(UNSUPPORTED, unmanaged.set("unknown_sources", true).status)
        assertEquals(UNSUPPORTED, ApplicationPolicyManager(app, CapabilityChecker(app), graph.deployment).let { onDevice { it.apply(ApplicationPolicy("com.corp.app", "BLOCKED")) } }.status)
        // Once the admin is profile owner, factory_reset is still UNSUPPORTED while
        // unknown_sources is APPLIED.
        DevicePolicyStandIn.provision(admin, "profile")
        val profile = UserRestrictionManager(CapabilityChecker(app))
        assertEquals(UNSUPPORTED, profile.set("factory_reset", true).status)
        assertEquals(APPLIED, profile.set("unknown_sources", true).status)
        // Even as device owner, a CapabilityChecker with sdk 27 refuses user_switching.
        shadowOf(policies).setDeviceOwner(admin)
        assertEquals(UNSUPPORTED, UserRestrictionManager(CapabilityChecker(app, sdk = 27)).set("user_switching", true).status)
        // DISALLOW_ADD_USER is imposed through imposeElsewhere. Clearing add_users therefore does
        // not read back as cleared, and the operation is FAILED.
        Shadow.extract<DevicePolicyStandIn>(policies).imposeElsewhere(UserManager.DISALLOW_ADD_USER)
        assertEquals(FAILED, graph.restrictions.set("add_users", false).status)
        val applications = ApplicationPolicyManager(app, graph.authority, graph.deployment)
        // Blocking the agent's own package is FAILED even with device-owner authority.
        assertEquals(FAILED, onDevice { applications.apply(ApplicationPolicy(app.packageName, "BLOCKED")) }.status)
        // For a package that is not installed, the detail says suspension cannot prevent its later
        // installation.
        assertEquals("Pacote ausente; suspensão não pode impedir sua instalação futura",
            onDevice { applications.apply(ApplicationPolicy("com.corp.absent", "BLOCKED")) }.detail)
    }
}
