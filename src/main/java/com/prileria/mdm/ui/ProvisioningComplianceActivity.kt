/*
 * Completes enrollment with corporate management as soon as the screen opens, and again on each
 * tap of the retry button. The three states are created in onCreate and shared by the Compose UI
 * and complete(). The running flag stops a second attempt from starting while one is in progress,
 * disables the field and button, and shows the progress bar. On success the screen clears the
 * code, requests a sync, returns RESULT_OK and closes. On failure it shows a message asking for a
 * new code.
 */
package com.prileria.mdm.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.prileria.mdm.MdmApplication
import com.prileria.mdm.service.ProvisioningService
import com.prileria.mdm.worker.SyncScheduler
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Conclui o provisionamento junto à gestão corporativa. Tenta de imediato e,
 * se falhar, permite repetir informando um novo código de inscrição gerado
 * pelo administrador.
 */
class ProvisioningComplianceActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These states are not remembered inside the composition. The composable reads their
        // values, so any change made by complete() triggers recomposition.
        val status = mutableStateOf("Conectando à gestão corporativa…")
        val replacementBootstrap = mutableStateOf("")
        val running = mutableStateOf(false)

        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        Text("MDM Corporativo", style = MaterialTheme.typography.headlineMedium)
                        Text(status.value)
                        // The field is disabled during an attempt, so the code sent cannot change
                        // mid-call. The password transformation masks what is typed.
                        OutlinedTextField(
                            value = replacementBootstrap.value,
                            onValueChange = { replacementBootstrap.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !running.value,
                            label = { Text("Código de acesso em nova inscrição") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                        Button(
                            onClick = {
                                complete(
                                    running = running,
                                    replacementBootstrap = replacementBootstrap,
                                    status = status,
                                )
                            },
                            enabled = !running.value,
                        ) {
                            Text("Tentar novamente agora")
                        }
                        if (running.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
            }
        }
        // This is the first attempt. It runs without user input, so the replacement code is still
        // empty and is passed as null.
        complete(running = running, replacementBootstrap = replacementBootstrap, status = status)
    }

    /**
     * Launches on lifecycleScope, so the coroutine runs on the main thread and is cancelled when
     * the activity is destroyed. It returns the launched Job.
     */
    private fun complete(
        running: MutableState<Boolean>,
        replacementBootstrap: MutableState<String>,
        status: MutableState<String>,
    ) = lifecycleScope.launch {
        // The check and the set happen before any suspension on the main thread. Because of this,
        // a second call made while one is running returns here.
        if (running.value) return@launch
        running.value = true
        val graph = (application as MdmApplication).graph
        try {
            val ok = try {
                // The typed code is trimmed and a blank one becomes null. For example, "   " is
                // sent as null and " AB12 " is sent as "AB12".
                ProvisioningService(graph).complete(
                    intent = intent,
                    replacementToken = replacementBootstrap.value.trim().takeIf { it.isNotEmpty() },
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of counting as a failed
                // attempt.
                throw e
            } catch (_: Exception) {
                // Any other exception is treated the same as a false result.
                false
            }
            if (ok) {
                // Clears the entered code so it does not stay in UI state after success.
                replacementBootstrap.value = ""
                SyncScheduler.now(this@ProvisioningComplianceActivity)
                setResult(RESULT_OK)
                finish()
            } else {
                status.value =
                    "Provisionamento não conectado. Verifique a rede. Se a inscrição expirou, informe um novo código gerado pelo administrador."
            }
        } finally {
            // Runs on success, failure and cancellation, so the inputs are always enabled again.
            running.value = false
        }
    }
}
