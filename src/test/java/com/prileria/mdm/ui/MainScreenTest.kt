package com.prileria.mdm.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.host.AgentHostRunner

@RunWith(AgentHostRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun `shows the enrollment form while not enrolled and each chip shows its own tab`() {
        compose.onNodeWithText("MDM Corporativo").assertIsDisplayed()
        compose.onNodeWithText("CONFIGURAR DISPOSITIVO").assertIsDisplayed()
        compose.onNodeWithText("Servidor").assertExists()
        compose.onNodeWithText("Codigo corporativo").assertExists()
        compose.onNodeWithText("Fortalecer").assertExists()
        compose.onNodeWithText("GESTÃO INCOMPLETA").assertIsDisplayed()
        compose.onNodeWithText("Dispositivo").performClick()
        compose.onNodeWithText("UUID: Não registrado", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Política").performClick()
        compose.onNodeWithText("Nenhuma política recebida.").assertIsDisplayed()
        compose.onNodeWithText("Diagnóstico").performClick()
        compose.onNodeWithText("Registros privados").assertIsDisplayed()
        compose.onNodeWithText("Dashboard").performClick()
        compose.onNodeWithText("Sincronizar agora").assertIsDisplayed()
    }
}
