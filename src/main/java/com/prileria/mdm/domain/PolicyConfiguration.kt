/*
 * Holds a device policy decoded from JSON; every field has a default, so absent keys become null
 * or empty collections.
 */
package com.prileria.mdm.domain

import kotlinx.serialization.Serializable

@Serializable
data class PolicyConfiguration(
    val name: String? = null,
    val version: Long? = null,
    val installation: String? = null,
    val restrictions: Map<String, Boolean> = emptyMap(),
    val hardware: Map<String, Boolean> = emptyMap(),
    val kiosk: KioskPolicy? = null,
    val application_policies: List<ApplicationPolicy> = emptyList(),
)
