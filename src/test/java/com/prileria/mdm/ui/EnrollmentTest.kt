/*
 * Enrols through MainActivity's Compose screen. enroll() replaces the Servidor field, types into
 * the Codigo corporativo field, clicks Fortalecer and waits up to 20 seconds for the expected
 * text. Rule order 0 starts the server before order 1 launches the activity, so baseUrl is ready
 * when the screen appears.
 */
package com.prileria.mdm.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.prileria.mdm.StandInRule
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.host.AgentHostRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(AgentHostRunner::class)
class EnrollmentTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun enroll(server: String, code: String, expected: String) {
        compose.onNodeWithText("Servidor").performTextReplacement(server)
        compose.onNodeWithText("Codigo corporativo").performTextInput(code)
        compose.onNodeWithText("Fortalecer").performClick()
        // Substring matching lets the expected text be part of a longer message on screen.
        compose.waitUntilAtLeastOneExists(hasText(expected, substring = true), 20_000)
    }

    @Test
    fun `enrolls from the main screen and shows the device that the server issued`() {
        enroll(standIn.baseUrl, StandInRule.CODE, "Dispositivo registrado. Verifique o resultado das políticas.")
        // Exactly one enrolment is logged, and its device_uuid must appear on the Dispositivo
        // screen together with the server URL.
        val uuid = standIn.log("enrollments.jsonl").single().getValue("device_uuid").jsonPrimitive.content
        compose.onNodeWithText("Dispositivo").performClick()
        compose.onNodeWithText("UUID: $uuid\nServidor: ${standIn.baseUrl}", substring = true).assertExists()
    }

    @Test
    fun `a code that the server does not know and a malformed code are refused`() {
        // A well-formed but unknown code is refused by the server with HTTP 403. The short code
        // gets the generic message instead, and the setup screen is still shown afterwards.
        enroll(standIn.baseUrl, "ENR-" + "f".repeat(64), "Inscrição recusada pelo servidor (HTTP 403).")
        enroll(standIn.baseUrl, "ENR-123", "Não foi possível registrar. Verifique o código, o servidor HTTPS e a conexão.")
        compose.onNodeWithText("CONFIGURAR DISPOSITIVO").assertExists()
    }
}
