/*
 * Serializable record of server base URL, token, device UUID and expiry.
 */
package com.prileria.mdm.security

import kotlinx.serialization.Serializable

@Serializable
data class Credential(val baseUrl: String, val token: String, val deviceUuid: String, val expiresAt: String)
