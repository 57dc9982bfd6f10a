/*
 * Validates a policy JSON string in two passes: a raw tree check that restriction, hardware and
 * kiosk enabled values are real JSON booleans, then typed decoding followed by allowed-key, enum,
 * size and package-name checks. Failed checks throw IllegalArgumentException from require, so a
 * returned policy has passed all of them.
 */
package com.prileria.mdm.domain

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

object PolicyParser {
    val restrictions = setOf("install_apps", "unknown_sources", "uninstall_apps",
        "add_users", "remove_users", "user_switching", "factory_reset",
        "safe_boot", "debugging_features", "config_credentials",
        "modify_accounts", "usb_file_transfer")

    /**
     * Unknown keys make decoding fail rather than being silently dropped.
     */
    private val json = Json { ignoreUnknownKeys = false }

    fun parse(raw: String): PolicyConfiguration {
        // Fails here if the top level, or a restrictions or hardware value checked below, is not a
        // JSON object.
        val root = json.parseToJsonElement(raw).jsonObject
        // Reject quoted booleans before decoding, which would otherwise accept them
        listOf("restrictions", "hardware").forEach { key ->
            root[key]?.jsonObject?.values?.forEach { value ->
                require(value is JsonPrimitive && !value.isString && value.booleanOrNull != null) {
                    "Use booleanos JSON true/false"
                }
            }
        }
        // A quoted "true" is rejected here; a missing enabled key skips the check.
        root["kiosk"]?.jsonObject?.get("enabled")?.let { value ->
            require(value is JsonPrimitive && !value.isString && value.booleanOrNull != null)
        }
        val policy = json.decodeFromString<PolicyConfiguration>(raw)
        // For example, {"restrictions":{"camera":true}} fails, since camera is only accepted under
        // hardware.
        require(policy.restrictions.keys.all(restrictions::contains)) { "Restrição desconhecida" }
        require(policy.hardware.keys.all(setOf("camera", "screen_capture", "bluetooth")::contains)) { "Hardware desconhecido" }
        require(policy.installation == null || policy.installation in setOf("allowed", "blocked"))
        require(policy.application_policies.size <= 200)
        policy.application_policies.forEach { require(packageValid(it.package_name) && it.state in setOf("REQUIRED", "ALLOWED", "BLOCKED", "KIOSK")) }
        // An enabled kiosk needs at least one package; a disabled one may have none.
        policy.kiosk?.let { require(it.packages.size <= 20 && it.packages.all(::packageValid)); require(!it.enabled || it.packages.isNotEmpty()) }
        return policy
    }

    /**
     * "com.example_1" passes; "example" fails for lacking a dotted segment, and "1app.x" fails on
     * its leading digit.
     */
    fun packageValid(value: String): Boolean = value.length <= 180 &&
        Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+$").matches(value)
}
