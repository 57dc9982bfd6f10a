/*
 * Serializable outcome of applying one policy version, sorting restriction names into applied,
 * unsupported and failed lists, plus error text by key.
 */
package com.prileria.mdm.domain

import kotlinx.serialization.Serializable

@Serializable
data class PolicyResult(
    val policyVersion: Long,
    val success: Boolean,
    val appliedAt: String,
    val appliedRestrictions: List<String>,
    val unsupportedRestrictions: List<String>,
    val failedRestrictions: List<String>,
    val errors: Map<String, String>,
)
