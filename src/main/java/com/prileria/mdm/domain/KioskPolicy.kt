/*
 * Serializable kiosk settings, which default to disabled with an empty package list.
 */
package com.prileria.mdm.domain

import kotlinx.serialization.Serializable

@Serializable
data class KioskPolicy(
    val enabled: Boolean = false,
    val packages: List<String> = emptyList(),
)
