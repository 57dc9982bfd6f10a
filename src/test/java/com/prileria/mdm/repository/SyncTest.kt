/*
 * Drives graph.repository end to end against MdmServerStandIn. The repository enrols with CODE,
 * then each sync() rotates the token, posts heartbeats, fetches and stores the policy,
 * acknowledges and reports commands, and sends queued events, writing its outcome to diagnostics.
 * The failure tests make the server forget the device or serve an older policy version. They check
 * that sync() answers false and which network and auth diagnostics remain.
 */
package com.prileria.mdm.repository

import androidx.test.core.app.ApplicationProvider
import com.prileria.mdm.MdmApplication
import com.prileria.mdm.StandInRule
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.host.AgentHostRunner

@RunWith(AgentHostRunner::class)
class SyncTest {
    // Tokens live 3 days, so each sync finds one within 7 days of expiry and rotates it.
    @get:Rule
    val standIn = StandInRule(tokenLifetime = Duration.ofDays(3))

    private val graph get() = ApplicationProvider.getApplicationContext<MdmApplication>().graph
    private val repository get() = graph.repository

    /**
     * Diagnostics as a key-to-value map. last_sync is only checked for presence, never for its
     * value.
     */
    private suspend fun diagnostics() = graph.dao.diagnostics().associate { it.key to it.value }

    /**
     * policy_uuid is null here, so the agent must accept a policy without one.
     */
    private fun policy(version: Int) = standIn.write("policy.json", """{"policy_version":$version,"policy_uuid":null,"configuration":{"name":"Base"}}""")

    @Test
    fun `a sync rotates the token, sends heartbeats, stores the policy, runs a command once and sends the events`() = runBlocking {
        policy(3)
        standIn.write("commands.json", """[{"uuid":"$COMMAND","command":"REFRESH_DEVICE_INFO","payload":{},"expires_at":"2999-01-01T00:00:00Z"}]""")
        repository.enroll(standIn.baseUrl, StandInRule.CODE)
        // The enrolled credential is kept to compare tokens after the sync.
        val enrolled = repository.credentials.read()!!
        assertTrue(repository.sync())
        assertNotEquals(enrolled.token, repository.credentials.read()!!.token)
        assertEquals(2, standIn.log("heartbeats.jsonl").size)
        assertEquals(3L, graph.dao.policy()!!.appliedVersion)
        val answers = standIn.log("command-log.jsonl")
        // The command is acknowledged first and its result is sent second, and the result reports
        // executed.
        assertEquals(listOf("acknowledge", "result"), answers.map { it.getValue("kind").jsonPrimitive.content })
        assertEquals("executed", answers[1].getValue("body").jsonObject.getValue("status").jsonPrimitive.content)
        val sent = standIn.log("events.jsonl").map { it.getValue("body").jsonObject.getValue("type").jsonPrimitive.content }
        assertTrue(sent.containsAll(listOf("agent_started", "management_state_changed", "policy_applied", "command_received")))
        // Events the server has accepted are deleted locally, so the queue is empty.
        assertTrue(graph.dao.events().isEmpty())
        // The second sync parses the stored configuration again and answers nothing twice.
        assertTrue(repository.sync())
        // Still two entries after a second sync, so the stored command is neither acknowledged nor
        // reported again.
        assertEquals(2, standIn.log("command-log.jsonl").size)
        // Both network and auth read OK after a clean sync.
        assertEquals(mapOf("network" to "OK", "auth" to "OK"), diagnostics().filterKeys { it != "last_sync" })
        assertTrue("last_sync" in diagnostics())
    }

    @Test
    fun `a token that the server no longer knows asks for recovery`() = runBlocking {
        repository.enroll(standIn.baseUrl, StandInRule.CODE)
        // An empty devices.json makes the server forget the enrolled device, so the next
        // authenticated request is refused.
        standIn.write("devices.json", "[]")
        assertFalse(repository.sync())
        // That refusal is stored as auth RECOVERY_REQUIRED and network HTTP_401.
        assertEquals("RECOVERY_REQUIRED", diagnostics()["auth"])
        assertEquals("HTTP_401", diagnostics()["network"])
    }

    @Test
    fun `a policy version lower than the stored one is refused`() = runBlocking {
        policy(3)
        repository.enroll(standIn.baseUrl, StandInRule.CODE)
        assertTrue(repository.sync())
        policy(2)
        // Version 2 after version 3 is refused, so the stored policy stays at 3. The failure is
        // recorded as OFFLINE_OR_LOCAL_ERROR rather than as an HTTP status.
        assertFalse(repository.sync())
        assertEquals(3L, graph.dao.policy()!!.version)
        assertEquals("OFFLINE_OR_LOCAL_ERROR", diagnostics()["network"])
    }

    private companion object {
        const val COMMAND = "7d0f5c8e-8a51-4a52-9c35-5b0e1f2d3c4b"
    }
}
