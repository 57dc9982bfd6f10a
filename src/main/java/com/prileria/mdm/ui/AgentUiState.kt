/*
 * Snapshot of the agent screen's state. Its defaults describe an idle, unenrolled device with no
 * owner or admin rights, policy version 0, no policy result and empty text fields.
 */
package com.prileria.mdm.ui

import com.prileria.mdm.domain.PolicyResult

data class AgentUiState(
    val busy: Boolean = false,
    val enrolled: Boolean = false,
    val uuid: String = "",
    val baseUrl: String = "",
    val protectedDevice: Boolean = false,
    val deviceOwner: Boolean = false,
    val profileOwner: Boolean = false,
    val adminActive: Boolean = false,
    val policyVersion: Long = 0,
    val result: PolicyResult? = null,
    val configuration: String = "",
    val diagnostics: Map<String, String> = emptyMap(),
    val logs: String = "",
    val message: String = "",
)
