// Part of the host's stand-in, and the app's start (README.md): Robolectric, the Android host here,
// creates MdmApplication from the manifest and opens MainActivity as a launcher does. The texts and
// buttons on the screen are printed, then each action of -Dhost.actions ("|" between them) is
// played and the screen printed again: "Label=text" types text into the field with that label, any
// other action presses what shows that text. -Dhost.owner=device|profile provisions the agent first.
package stubs.host

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prileria.mdm.MdmApplication
import com.prileria.mdm.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.device.DevicePolicyStandIn

@RunWith(AgentHostRunner::class)
class AgentHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        DevicePolicyStandIn.provision(ApplicationProvider.getApplicationContext<MdmApplication>().graph.authority.admin, System.getProperty("host.owner"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val busy = { var value = false; scenario.onActivity { value = it.model.state.value.busy }; value }
            compose.waitUntil(60_000) { !busy() }
            show("MainActivity")
            System.getProperty("host.actions").orEmpty().split('|').filter { it.isNotBlank() }.forEach { action ->
                val typed = '=' in action
                val nodes = compose.onAllNodes(if (typed) hasText(action.substringBefore('=')) and hasSetTextAction() else hasText(action) and hasClickAction())
                if (nodes.fetchSemanticsNodes().isEmpty()) return@forEach println("==== $action: nothing on the screen shows it")
                if (typed) nodes.onFirst().performTextReplacement(action.substringAfter('=')) else nodes.onFirst().performClick()
                compose.waitUntil(60_000) { !busy() }
                show(action)
            }
        }
    }

    private fun show(title: String) {
        println("==== $title")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { show(it) }
        println()
    }

    private fun show(node: SemanticsNode) {
        val config = node.config
        val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val value = config.getOrNull(SemanticsProperties.EditableText)?.text
        val state = if (SemanticsProperties.Disabled in config) ", disabled" else if (config.getOrNull(SemanticsProperties.Selected) == true) ", selected" else ""
        when {
            value != null -> println("[$text: $value]")
            text != null && SemanticsActions.OnClick in config -> println("($text$state)")
            text != null -> println(text)
        }
        node.children.forEach { show(it) }
    }
}
