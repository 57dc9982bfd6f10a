package com.prileria.mdm.ui

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.prileria.mdm.AgentGraph
import com.prileria.mdm.MdmApplication
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val graph: AgentGraph get() = (application as MdmApplication).graph
    lateinit var model: AgentViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory runs only when this activity's store holds no AgentViewModel, so the same
        // model survives configuration changes.
        model = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AgentViewModel(graph) as T
        })[AgentViewModel::class.java]
        // Sync every 30 seconds while the screen is resumed.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this loop at pause and restarts it on resume, so a sync
            // runs immediately on every resume, alongside the refresh launched in onResume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) { model.foregroundSync(); delay(30_000L) }
            }
        }
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = androidx.compose.ui.graphics.Color(0xFF007E80), secondary = androidx.compose.ui.graphics.Color(0xFF37595B))) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    AgentScreen(model) { activateAdmin() }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A weak reference lets the kiosk reach the resumed activity without keeping it alive
        // after it is destroyed.
        graph.kiosk.foregroundActivity = WeakReference(this)
        lifecycleScope.launch { model.refresh() }
    }

    override fun onPause() {
        // Cleared before super.onPause so the kiosk never sees a paused activity as the foreground
        // one.
        graph.kiosk.foregroundActivity.clear()
        super.onPause()
    }

    private fun activateAdmin() = startActivity(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, graph.authority.admin)
        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
            "Administração corporativa. Esta ativação não concede Device Owner."))
}
