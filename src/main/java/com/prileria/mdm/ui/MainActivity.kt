/*
 * Hosts the device-management agent's only screen. The activity builds an AgentViewModel from the
 * application's shared AgentGraph and runs a foreground sync loop while resumed. It renders
 * AgentScreen inside a Compose theme. Between resume and pause, the activity gives the kiosk
 * component a weak reference to itself, so that component never keeps it from being collected.
 * AgentScreen reads the model's state flow and shows an enrollment form plus four tabs. It calls
 * back into the activity to open the system device-admin activation dialog.
 */
package com.prileria.mdm.ui

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.prileria.mdm.AgentGraph
import com.prileria.mdm.BuildConfig
import com.prileria.mdm.MdmApplication
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Re-read from the application on every access; this throws ClassCastException if the
     * application class is not MdmApplication.
     */
    private val graph: AgentGraph get() = (application as MdmApplication).graph
    /**
     * Assigned first thing in onCreate, before the sync loop, setContent or any resume; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var model: AgentViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory ignores modelClass and always builds AgentViewModel. ViewModelProvider keeps
        // one instance per activity owner, so a configuration change reuses the existing model and
        // does not call create again.
        model = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AgentViewModel(graph) as T
        })[AgentViewModel::class.java]
        // Sync every 30 seconds while the screen is resumed.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this block when the activity drops below RESUMED, which
            // interrupts the delay. It restarts the block on the next resume, so foregroundSync
            // runs at once on every return and then at 30-second intervals.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) { model.foregroundSync(); delay(30_000L) }
            }
        }
        setContent {
            // Only the primary and secondary colors are overridden; every other color comes from
            // the default light scheme.
            MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF007E80), secondary = Color(0xFF37595B))) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    AgentScreen(model) { activateAdmin() }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume replaces the reference, so the kiosk component sees the activity currently
        // in front.
        graph.kiosk.foregroundActivity = WeakReference(this)
        // This runs alongside the loop's first foregroundSync; both are started on each resume and
        // are cancelled when the activity is destroyed.
        lifecycleScope.launch { model.refresh() }
    }

    override fun onPause() {
        // This clears the referent of the reference currently held by the kiosk component, before
        // the superclass pause.
        graph.kiosk.foregroundActivity.clear()
        super.onPause()
    }

    /**
     * Opens the system dialog that asks the user to enable graph.authority.admin as a device
     * administrator. The extra text is shown to the user in that dialog.
     */
    private fun activateAdmin() = startActivity(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, graph.authority.admin)
        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
            "Administração corporativa. Esta ativação não concede Device Owner."))
}


@Composable
fun AgentScreen(model: AgentViewModel, activateAdmin: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED; the last value stays on screen until
    // collection resumes.
    val uiState by model.state.collectAsStateWithLifecycle()
    // The tab index and server URL survive recreation through saved state. The token uses plain
    // remember, so it is never written to saved state and comes back empty after recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var serverUrl by rememberSaveable { mutableStateOf(BuildConfig.DEFAULT_BASE_URL) }
    var token by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("MDM Corporativo", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text("Gestão do dispositivo da sua organização", style = MaterialTheme.typography.bodyMedium)
        if (uiState.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (uiState.message.isNotEmpty()) Text(uiState.message, color = MaterialTheme.colorScheme.primary)
        // The form shows for a device that is not enrolled, or an enrolled one whose "auth"
        // diagnostic is "RECOVERY_REQUIRED". For example, enrolled=true with that auth value gives
        // the "RECUPERAR CONEXÃO" heading.
        if (!uiState.enrolled || uiState.diagnostics["auth"] == "RECOVERY_REQUIRED") {
            Text(if (uiState.enrolled) "RECUPERAR CONEXÃO" else "CONFIGURAR DISPOSITIVO", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(serverUrl, { serverUrl = it }, label = { Text("Servidor") }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            OutlinedTextField(token, { token = it }, label = { Text("Codigo corporativo") }, singleLine = true, modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation())
            // The button stays disabled while the model is busy or the token is blank, and a
            // whitespace-only token counts as blank. The token field is emptied right after enroll
            // is called.
            Button({ model.enroll(serverUrl, token); token = "" }, enabled = !uiState.busy && token.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Fortalecer") }
            Text("Device Owner requer provisionamento Android Enterprise. A instalação comum não concede gestão integral.", style = MaterialTheme.typography.bodySmall)
        }
        // The chips scroll sideways so that all four labels fit on narrow screens.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("Dashboard", "Dispositivo", "Política", "Diagnóstico").forEachIndexed { index, label ->
                FilterChip(selected = tab == index, onClick = { tab = index }, label = { Text(label) })
            }
        }
        // Tab values follow the label order above; any other index would render nothing below the
        // chips.
        when (tab) {
            0 -> {
                // The card is green-tinted when protectedDevice is true and amber otherwise; the
                // heading and summary text switch on the same flag.
                Card(colors = CardDefaults.cardColors(containerColor = Color(if (uiState.protectedDevice) 0xFFD9F2EB else 0xFFFFEBCB)), modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(if (uiState.protectedDevice) "PROTEGIDO" else "GESTÃO INCOMPLETA", fontWeight = FontWeight.Bold)
                        Text(if (uiState.protectedDevice) "Device Owner ativo e política confirmada." else "Consulte a autoridade e as falhas de política abaixo.")
                        Text("Device Owner: ${uiState.deviceOwner}\nProfile Owner: ${uiState.profileOwner}\nAdmin ativo: ${uiState.adminActive}\nInscrição: ${uiState.enrolled}")
                        Text("Política aplicada: v${uiState.policyVersion}")
                        // A missing "last_sync" entry shows the "Ainda não realizada" placeholder.
                        Text("Última sincronização: ${uiState.diagnostics["last_sync"] ?: "Ainda não realizada"}")
                    }
                }
                Button({ model.sync() }, enabled = !uiState.busy) { Text("Sincronizar agora") }
                // This button appears only while local admin is inactive and delegates to the
                // activity's activateAdmin.
                if (!uiState.adminActive) OutlinedButton(activateAdmin) { Text("Ativar administração local") }
            }
            1 -> {
                Text("${Build.MANUFACTURER} ${Build.MODEL}", style = MaterialTheme.typography.titleLarge)
                // Device fields come straight from android.os.Build. An empty uuid is shown as
                // "Não registrado".
                Text("Android ${Build.VERSION.RELEASE} · SDK ${Build.VERSION.SDK_INT}\nAgente ${BuildConfig.VERSION_NAME}\nUUID: ${uiState.uuid.ifEmpty { "Não registrado" }}\nServidor: ${uiState.baseUrl}")
            }
            2 -> {
                Text("Resultado de aplicação", style = MaterialTheme.typography.titleLarge)
                // With no result, only the placeholder text appears. Otherwise each restriction
                // list is joined with commas, and every error entry gets its own line.
                uiState.result?.let { result ->
                    Text("Versão recebida: ${result.policyVersion}\nSucesso integral: ${result.success}\nVerificação: ${result.appliedAt}")
                    Text("Aplicadas: ${result.appliedRestrictions.joinToString()}\nNão suportadas: ${result.unsupportedRestrictions.joinToString()}\nFalhadas: ${result.failedRestrictions.joinToString()}")
                    result.errors.forEach { (key, value) -> Text("$key: $value") }
                } ?: Text("Nenhuma política recebida.")
                // An empty configuration string is replaced by a placeholder.
                Text(uiState.configuration.ifEmpty { "Sem configuração local." }, style = MaterialTheme.typography.bodySmall)
            }
            3 -> {
                Text("Diagnóstico", style = MaterialTheme.typography.titleLarge)
                // Entries whose key starts with "deployment." are left out; all other diagnostics
                // are listed in map iteration order.
                uiState.diagnostics.filterKeys { !it.startsWith("deployment.") }.forEach { (key, value) -> Text("$key: $value") }
                Text("Sincronização em segundo plano: periodicidade mínima de 15 min; pode sofrer atraso do Android. Em primeiro plano: consulta a cada 30 s.")
                Text("Registros privados", fontWeight = FontWeight.Bold)
                // The log text is shown as one block in small type.
                Text(uiState.logs, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
