/*
 * Runs commands through the agent as device owner, with MdmServerStandIn serving commands.json and
 * logging each acknowledgement and result. The first test queues ten commands of every kind and
 * syncs until each has exactly one result on the server. The second stores commands as EXECUTING
 * with preset deployment diagnostics and passes them to graph.executor.reconcile, then executes an
 * install whose hash does not match. Results are read from command-log.jsonl on the server side or
 * from the result JSON stored in the DAO.
 */
package com.prileria.mdm.service

import android.app.KeyguardManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.prileria.mdm.MdmApplication
import com.prileria.mdm.StandInRule
import com.prileria.mdm.data.CommandEntity
import com.prileria.mdm.data.DiagnosticEntity
import com.prileria.mdm.eventually
import com.prileria.mdm.onDevice
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.device.DevicePolicyStandIn
import stubs.host.AgentHostRunner

@RunWith(AgentHostRunner::class)
class CommandsTest {
    @get:Rule
    val standIn = StandInRule()

    private val app get() = ApplicationProvider.getApplicationContext<MdmApplication>()
    private val graph get() = app.graph

    /**
     * Zero-pads the index to 12 digits in a fixed uuid frame, so 7 gives
     * 00000000-0000-4000-8000-000000000007.
     */
    private fun uuid(index: Int) = "00000000-0000-4000-8000-%012d".format(index)

    /** The results that reached the server, by command uuid. */
    private fun results() = standIn.log("command-log.jsonl").filter { it.getValue("kind").jsonPrimitive.content == "result" }
        .associate { it.getValue("command_uuid").jsonPrimitive.content to it.getValue("body").jsonObject }

    private fun JsonObject.status() = getValue("status").jsonPrimitive.content

    @Test
    fun `each queued command reaches its result on the server once, the package ones and the reboot after the device answers`() {
        DevicePolicyStandIn.provision(graph.authority.admin, "device")
        DevicePolicyStandIn.install("com.corp.kiosk")
        DevicePolicyStandIn.install("com.corp.old")
        val (url, sha256) = standIn.publishSample()
        val commands = listOf(
            "SYNC_POLICY" to "{}", "REFRESH_DEVICE_INFO" to "{}", "LOCK_DEVICE" to "{}",
            "ENTER_KIOSK" to """{"packages":["com.corp.kiosk"]}""", "EXIT_KIOSK" to "{}",
            "INSTALL_APPLICATION" to """{"package_name":"com.corp.sample","download_url":"$url","sha256":"$sha256"}""",
            "REMOVE_APPLICATION" to """{"package_name":"com.corp.old"}""", "REBOOT_DEVICE" to "{}", "WIPE_DEVICE" to "{}", "LOCK_DEVICE" to "{}",
        )
        // Index 9, the second LOCK_DEVICE, gets an expiry in the past. All the others expire far
        // in the future.
        standIn.write("commands.json", commands.mapIndexed { index, (command, payload) ->
            val expiry = if (index == 9) "2000-01-01T00:00:00Z" else "2999-01-01T00:00:00Z"
            """{"uuid":"${uuid(index)}","command":"$command","payload":$payload,"expires_at":"$expiry"}"""
        }.joinToString(",", "[", "]"))
        onDevice { graph.repository.enroll(standIn.baseUrl, StandInRule.CODE) }
        assertTrue(onDevice { graph.repository.sync() })
        // After the first sync only seven results are in. INSTALL_APPLICATION, REMOVE_APPLICATION
        // and REBOOT_DEVICE (indexes 5 to 7) wait for the device to answer, while the expired
        // index 9 is settled at once.
        assertEquals(listOf(0, 1, 2, 3, 4, 8, 9).map(::uuid).toSet(), results().keys)
        assertTrue(app.getSystemService(KeyguardManager::class.java).isDeviceLocked)
        // Each round syncs again until all ten results have reached the server.
        assertTrue(eventually { graph.repository.sync(); results().size == 10 })
        // Indexes 0 to 7 are executed, while WIPE_DEVICE (8) and the expired LOCK_DEVICE (9) fail.
        assertEquals(List(8) { "executed" } + listOf("failed", "failed"), List(10) { results().getValue(uuid(it)).status() })
        assertEquals("Comando expirado antes da execução", results().getValue(uuid(9)).getValue("error_message").jsonPrimitive.content)
        // Twenty lines means one acknowledge and one result per command, with nothing repeated
        // across the extra syncs.
        assertEquals(20, standIn.log("command-log.jsonl").size)
        assertTrue(runCatching { app.packageManager.getPackageInfo("com.corp.sample", 0) }.isSuccess)
        assertTrue(runCatching { app.packageManager.getPackageInfo("com.corp.old", 0) }.isFailure)
        // The boot count reads 2 once REBOOT_DEVICE has gone through.
        assertEquals(2, Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT))
    }

    @Test
    fun `reconcile keeps a pending install open until expiry, settles a success and fails an unknown outcome, and a wrong SHA-256 fails the install`() {
        DevicePolicyStandIn.provision(graph.authority.admin, "device")
        val (url, _) = standIn.publishSample()
        val dao = graph.dao
        // Each command is stored already in the EXECUTING state, so reconcile settles it from its
        // deployment.<uuid> diagnostic instead of running it.
        fun command(index: Int, name: String = "INSTALL_APPLICATION", payload: String = "{}") =
            CommandEntity(uuid(index), name, payload, "2999-01-01T00:00:00Z", state = "EXECUTING")
        onDevice {
            // uuid 0 has a PENDING deployment, uuid 1 a SUCCESS, and uuid 2 none at all.
            listOf(0 to "PENDING", 1 to "SUCCESS").forEach { (index, state) -> dao.diagnostic(DiagnosticEntity("deployment.${uuid(index)}", state)) }
            (0..2).forEach { dao.receive(command(it)); graph.executor.reconcile(command(it)) }
            // A hash of 64 zeros does not match the published APK, so this install fails.
            val wrong = command(3, payload = """{"package_name":"com.corp.sample","download_url":"$url","sha256":"${"0".repeat(64)}"}""")
            dao.receive(wrong)
            graph.executor.execute(wrong.copy(state = "RECEIVED")) { true }
        }
        val stored = onDevice { (0..3).map { dao.command(uuid(it))!! } }
        // Command 0 stays EXECUTING because its deployment is pending and its expiry is far off.
        // Commands 1 to 3 are settled as TERMINAL.
        assertEquals(listOf("EXECUTING", "TERMINAL", "TERMINAL", "TERMINAL"), stored.map { it.state })
        val results = stored.drop(1).map { Json.parseToJsonElement(it.result!!).jsonObject }
        assertEquals(listOf("executed", "failed", "failed"), results.map { it.status() })
        // A success carries no error_message.
        assertEquals(null, results[0]["error_message"])
        // With no deployment record the outcome is unknown, so it fails with the message that the
        // effect is not repeated automatically.
        assertEquals("Execução interrompida ou resultado incerto; efeito não repetido automaticamente", results[1].getValue("error_message").jsonPrimitive.content)
        // The wrong hash fails with the generic execution-failure message that points to local
        // diagnostics.
        assertEquals("Falha na execução; verifique diagnóstico local", results[2].getValue("error_message").jsonPrimitive.content)
    }
}
