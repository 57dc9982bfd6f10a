/*
 * Tests the provisioning path: ProvisioningModeActivity picks a mode,
 * ProvisioningComplianceActivity enrolls from the admin extras bundle, and ProvisioningService
 * refuses another server or a device the agent doesn't own. StandInRule (order 0) comes before the
 * Compose rule (order 1), so it is set up before any activity runs. Tests that expect an
 * enrollment first make the agent device owner with DevicePolicyStandIn.provision. Results are
 * read from the activity's result code, the enrollments.jsonl log and the unique work
 * "mdm-requested-sync".
 */
package com.prileria.mdm.ui

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.PersistableBundle
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.prileria.mdm.MdmApplication
import com.prileria.mdm.StandInRule
import com.prileria.mdm.eventually
import com.prileria.mdm.onDevice
import com.prileria.mdm.service.ProvisioningService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.device.DevicePolicyStandIn
import stubs.host.AgentHostRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(AgentHostRunner::class)
class ProvisioningTest {
    // Provisioning accepts only https://mdm.corp.example/api/v1/: the run's hosts file points that name here.
    @get:Rule(order = 0)
    val standIn = StandInRule(port = 443)

    /**
     * createEmptyComposeRule launches no activity itself; each test starts one through
     * ActivityScenario or Robolectric, and the rule finds the Compose content it shows.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads the application of the running test rather than one captured
     * when the class was built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<MdmApplication>()

    /**
     * Builds the ACTION_ADMIN_POLICY_COMPLIANCE intent, aimed explicitly at
     * ProvisioningComplianceActivity, with base_url and enrollment_token in the admin extras
     * bundle; base defaults to the accepted server.
     */
    private fun compliance(code: String, base: String = "https://mdm.corp.example/api/v1/") =
        Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE).setClass(app, ProvisioningComplianceActivity::class.java)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle().apply {
                putString("base_url", base)
                putString("enrollment_token", code)
            })

    /** Opens the compliance screen, lets [act] work on it, and answers its result once it has finished. */
    private fun finished(intent: Intent, act: () -> Unit = {}): Int = ActivityScenario.launch<ProvisioningComplianceActivity>(intent).use { scenario ->
        lateinit var activity: Activity
        // onActivity hands out the activity, which is kept so that isFinishing can be checked
        // after act has worked on the screen.
        scenario.onActivity { activity = it }
        act()
        // The result code is read only once the activity is finishing, so it is the result the
        // activity set when it ended.
        assertTrue(eventually { activity.isFinishing })
        shadowOf(activity).resultCode
    }

    @Test
    fun `provisioning mode prefers the fully managed device, then the work profile, else cancels`() {
        // Only create() runs, so the activity must set its result during onCreate for resultCode
        // to show it; allowed == null leaves the allowed-modes extra out entirely.
        fun mode(action: String, allowed: List<Int>?): Pair<Int, Intent?> {
            val intent = Intent(action).setClass(app, ProvisioningModeActivity::class.java)
            if (allowed != null) intent.putIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES, ArrayList(allowed))
            val activity = Robolectric.buildActivity(ProvisioningModeActivity::class.java, intent).create().get()
            return shadowOf(activity).resultCode to shadowOf(activity).resultIntent
        }
        val get = DevicePolicyManager.ACTION_GET_PROVISIONING_MODE
        // With both modes allowed, the fully managed device wins over the work profile, and its
        // answer also carries the sensors permission opt-out set to true.
        val (managed, answer) = mode(get, listOf(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE))
        assertEquals(Activity.RESULT_OK, managed)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE, answer!!.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        assertTrue(answer.getBooleanExtra(DevicePolicyManager.EXTRA_PROVISIONING_SENSORS_PERMISSION_GRANT_OPT_OUT, false))
        // With only the work profile allowed, it is chosen, and the opt-out extra is absent rather
        // than merely false.
        val (profile, profileAnswer) = mode(get, listOf(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE))
        assertEquals(Activity.RESULT_OK, profile)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE, profileAnswer!!.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        assertFalse(profileAnswer.hasExtra(DevicePolicyManager.EXTRA_PROVISIONING_SENSORS_PERMISSION_GRANT_OPT_OUT))
        // A missing allowed-modes list cancels, and so does a different action (ACTION_VIEW), even
        // with the fully managed mode allowed.
        assertEquals(Activity.RESULT_CANCELED, mode(get, null).first)
        assertEquals(Activity.RESULT_CANCELED, mode(Intent.ACTION_VIEW, listOf(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)).first)
    }

    @Test
    fun `compliance enrolls with the admin extras bundle, asks for a sync and finishes with RESULT_OK`() {
        // Compliance refuses a device the agent doesn't own (see the last test), so the agent is
        // made device owner first.
        DevicePolicyStandIn.provision(app.graph.authority.admin, "device")
        // StandInRule.CODE enrolls: one enrollment line is logged and one unique
        // "mdm-requested-sync" work is enqueued.
        assertEquals(Activity.RESULT_OK, finished(compliance(StandInRule.CODE)))
        assertEquals(1, standIn.log("enrollments.jsonl").size)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("mdm-requested-sync").get().size)
    }

    @Test
    fun `a refused code leaves the compliance screen open, and a new code typed in enrolls`() {
        DevicePolicyStandIn.provision(app.graph.authority.admin, "device")
        // A code that is not in the accepted list ("ENR-" followed by 64 f's) is refused, so the
        // screen stays open instead of finishing.
        val result = finished(compliance("ENR-" + "f".repeat(64))) {
            // Waits up to 20 seconds for the error text, then types the accepted code into the
            // new-code field and retries; the activity must then finish with RESULT_OK.
            compose.waitUntilAtLeastOneExists(hasText("Provisionamento não conectado", substring = true), 20_000)
            compose.onNodeWithText("Código de acesso em nova inscrição").performTextInput(StandInRule.CODE)
            compose.onNodeWithText("Tentar novamente agora").performClick()
        }
        assertEquals(Activity.RESULT_OK, result)
        // Exactly one enrollment line means the refused code left no entry and only the retry
        // enrolled.
        assertEquals(1, standIn.log("enrollments.jsonl").size)
    }

    @Test
    fun `provisioning refuses another server and a device the agent does not own, without a request`() {
        val service = ProvisioningService(app.graph)
        // With no ownership set yet, complete returns false.
        assertFalse(onDevice { service.complete(compliance(StandInRule.CODE)) })
        DevicePolicyStandIn.provision(app.graph.authority.admin, "device")
        // As device owner, but with a base URL other than the accepted one, complete still returns
        // false.
        assertFalse(onDevice { service.complete(compliance(StandInRule.CODE, base = "https://localhost:443/api/v1/")) })
        // Neither refusal led to an enrollment on the server.
        assertTrue(standIn.log("enrollments.jsonl").isEmpty())
    }
}
