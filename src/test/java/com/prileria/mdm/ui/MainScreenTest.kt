/*
 * Drives MainActivity under Robolectric through AgentHostRunner and checks the screen only by its
 * visible texts. The rule launches the activity before each test. One test walks the tab chips of
 * an agent that is not enrolled. The other reads the intent that the local admin button starts
 * from the shadow activity's queue of started activities.
 */
package com.prileria.mdm.ui

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.prileria.mdm.receiver.MdmDeviceAdminReceiver
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.host.AgentHostRunner

@RunWith(AgentHostRunner::class)
class MainScreenTest {
    /**
     * The rule creates and launches a new MainActivity for each test, so every test starts with
     * the activity already on screen.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun `shows the enrollment form while not enrolled and each chip shows its own tab`() {
        compose.onNodeWithText("MDM Corporativo").assertIsDisplayed()
        compose.onNodeWithText("CONFIGURAR DISPOSITIVO").assertIsDisplayed()
        // assertExists also passes for nodes scrolled out of view, where assertIsDisplayed would
        // fail.
        compose.onNodeWithText("Servidor").assertExists()
        compose.onNodeWithText("Codigo corporativo").assertExists()
        compose.onNodeWithText("Fortalecer").assertExists()
        compose.onNodeWithText("GESTÃO INCOMPLETA").assertIsDisplayed()
        // Each click switches the tab, and the following assertion checks a text from the chosen
        // tab; the last click returns to Dashboard.
        compose.onNodeWithText("Dispositivo").performClick()
        compose.onNodeWithText("UUID: Não registrado", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Política").performClick()
        compose.onNodeWithText("Nenhuma política recebida.").assertIsDisplayed()
        compose.onNodeWithText("Diagnóstico").performClick()
        compose.onNodeWithText("Registros privados").assertIsDisplayed()
        compose.onNodeWithText("Dashboard").performClick()
        compose.onNodeWithText("Sincronizar agora").assertIsDisplayed()
    }

    @Test
    fun `the local admin button opens the system's add-device-admin screen for the agent's receiver`() {
        compose.onNodeWithText("Ativar administração local").performScrollTo().performClick()
        // nextStartedActivity takes the intent that the click started from Robolectric's queue,
        // and no activity is actually opened.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, started.action)
        // The device admin component must name MdmDeviceAdminReceiver in this app's package, built
        // from the activity as the context.
        assertEquals(ComponentName(compose.activity, MdmDeviceAdminReceiver::class.java),
            started.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))
        // The explanation is compared exactly, so any change to that wording in the app must be
        // made here too.
        assertEquals("Administração corporativa. Esta ativação não concede Device Owner.", started.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))
    }
}
