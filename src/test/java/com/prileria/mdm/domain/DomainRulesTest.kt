/*
 * Plain JVM tests of the domain rules, with no Android runtime. They cover PolicyParser
 * validation, how ProtocolBatch counts the events that fit one envelope, how ProtocolBatch splits
 * a PolicyResult into parts, and which action CommandDecision picks for a stored state and
 * reported flag.
 */
package com.prileria.mdm.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DomainRulesTest {
    @Test
    fun `PolicyParser accepts a valid policy and refuses quoted booleans, unknown restrictions, bad packages and an empty kiosk`() {
        // This policy uses restrictions, installation, kiosk and application_policies together. It
        // parses with booleans kept as booleans and the state string kept as given.
        val policy = PolicyParser.parse("""{"restrictions":{"factory_reset":false},"installation":"blocked","kiosk":{"enabled":true,"packages":["com.corp.app"]},"application_policies":[{"package_name":"com.corp.app","state":"KIOSK"}]}""")
        assertEquals(mapOf("factory_reset" to false), policy.restrictions)
        assertEquals("KIOSK", policy.application_policies.single().state)
        // Each raw policy breaks exactly one rule: a quoted boolean, an unknown restriction name,
        // the bare package name app, or an enabled kiosk with no packages. Each must throw
        // IllegalArgumentException.
        listOf(
            """{"restrictions":{"factory_reset":"false"}}""",
            """{"restrictions":{"install_everything":false}}""",
            """{"application_policies":[{"package_name":"app","state":"ALLOWED"}]}""",
            """{"kiosk":{"enabled":true,"packages":[]}}""",
        ).forEach { raw -> assertThrows(raw, IllegalArgumentException::class.java) { PolicyParser.parse(raw) } }
    }

    @Test
    fun `eventCount takes the leading bodies that fit one envelope and refuses an oversized first body`() {
        // 13 bytes of envelope + 3 + (1 + 3): two bodies fit in 20 bytes, the third does not.
        assertEquals(2, ProtocolBatch.eventCount(listOf("{a}", "{b}", "{c}"), limit = 20))
        // An empty list answers 0 instead of throwing.
        assertEquals(0, ProtocolBatch.eventCount(emptyList(), limit = 20))
        // A first body of 8 bytes plus the 13-byte envelope needs 21 bytes, over the limit of 20,
        // so it throws instead of answering 0.
        assertThrows(IllegalArgumentException::class.java) { ProtocolBatch.eventCount(listOf("x".repeat(8)), limit = 20) }
    }

    @Test
    fun `policyParts splits the restriction keys with their errors, and keeps a result without keys whole`() {
        // a and b are applied and c is unsupported. The errors map has one entry for c and one
        // under policy, which is not a restriction key.
        val result = PolicyResult(1, false, "now", listOf("a", "b"), listOf("c"), emptyList(), mapOf("c" to "no", "policy" to "x"))
        val parts = ProtocolBatch.policyParts(result, size = 2)
        // With size 2, a and b fill the first part and the unsupported c goes to the second.
        assertEquals(listOf(listOf("a", "b"), emptyList()), parts.map { it.appliedRestrictions })
        // Each part carries only the errors of its own keys, so c's error travels with c and the
        // policy entry is in neither part.
        assertEquals(listOf(emptyMap(), mapOf("c" to "no")), parts.map { it.errors })
        val empty = result.copy(appliedRestrictions = emptyList(), unsupportedRestrictions = emptyList())
        // With no restriction keys, the result comes back unchanged as a single part, errors
        // included.
        assertEquals(listOf(empty), ProtocolBatch.policyParts(empty))
    }

    @Test
    fun `CommandDecision never runs a reported command and maps each state to its action`() {
        // reported=true wins over any state, so even RECEIVED is ignored.
        assertEquals(CommandAction.IGNORE, CommandDecision.decide("RECEIVED", reported = true))
        assertEquals(CommandAction.EXECUTE, CommandDecision.decide("RECEIVED", reported = false))
        assertEquals(CommandAction.RECONCILE, CommandDecision.decide("EXECUTING", reported = false))
        assertEquals(CommandAction.REPORT, CommandDecision.decide("TERMINAL", reported = false))
        // An unrecognised state is ignored rather than rejected.
        assertEquals(CommandAction.IGNORE, CommandDecision.decide("UNKNOWN", reported = false))
    }
}
