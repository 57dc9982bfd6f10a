/*
 * Serializable policy entry for one app; source defaults to apk, and the download fields default
 * to null.
 */
package com.prileria.mdm.domain

import kotlinx.serialization.Serializable

@Serializable
data class ApplicationPolicy(
    val package_name: String,
    val state: String,
    val source: String = "apk",
    val download_url: String? = null,
    val sha256: String? = null,
)
