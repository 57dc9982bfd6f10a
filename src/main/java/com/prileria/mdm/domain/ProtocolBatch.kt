/*
 * Sizes data for transport: eventCount fits a prefix of event bodies into a byte budget, and
 * policyParts splits one PolicyResult into parts each covering a bounded number of restriction
 * keys.
 */
package com.prileria.mdm.domain

object ProtocolBatch {
    // Counts how many leading bodies fit, comma-separated, into one {"events":[...]} envelope of at most limit bytes.
    fun eventCount(
        bodies: List<String>,
        limit: Int = 61440,
    ): Int {
        // Starts from the empty envelope's 13 bytes, so each body adds only its own UTF-8 length.
        var total = "{\"events\":[]}".toByteArray().size
        var accepted = 0
        for ((index, body) in bodies.withIndex()) {
            // Bodies after the first also pay one comma byte; bodies of 100 and 200 bytes total
            // 13+100+201=314.
            val size = body.toByteArray().size + if (index == 0) 0 else 1
            if (total + size > limit) break
            total += size
            accepted += 1
        }
        // Fails only when the first body alone overflows; an empty list returns 0.
        return if (bodies.isNotEmpty() && accepted == 0) throw IllegalArgumentException("Evento excede o limite de transporte") else accepted
    }

    fun policyParts(result: PolicyResult, size: Int = 25): List<PolicyResult> {
        // Errors under a key absent from all three lists land in no part.
        val keys = (result.appliedRestrictions + result.unsupportedRestrictions + result.failedRestrictions).distinct()
        if (keys.isEmpty()) return listOf(result)
        // With 60 keys the parts hold 25, 25 and 10; version, success and appliedAt repeat in
        // each.
        return keys.chunked(size).map { subset ->
            val allowed = subset.toSet()
            result.copy(
                appliedRestrictions = result.appliedRestrictions.filter(allowed::contains),
                unsupportedRestrictions = result.unsupportedRestrictions.filter(allowed::contains),
                failedRestrictions = result.failedRestrictions.filter(allowed::contains),
                errors = result.errors.filterKeys(allowed::contains),
            )
        }
    }
}
