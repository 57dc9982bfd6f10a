/*
 * Builds JSON descriptions of the device for the server. metadata() collects the build identity,
 * the agent version, the owner and admin flags, and the command list from the CapabilityChecker.
 * heartbeat() copies all of those fields and then adds the device UUID, the applied policy
 * version, and battery and storage figures.
 */
package com.prileria.mdm.service

import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.StatFs
import com.prileria.mdm.BuildConfig
import com.prileria.mdm.policy.CapabilityChecker
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class DeviceInformationService(private val context: Context, private val authority: CapabilityChecker) {
    fun metadata(): JsonObject = buildJsonObject {
        // Text fields are cut with take, so a 200-character model string is sent as its first 120
        // characters.
        put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".take(120)); put("manufacturer", Build.MANUFACTURER.take(80)); put("model", Build.MODEL.take(120))
        put("android_version", Build.VERSION.RELEASE.take(30)); put("sdk_version", Build.VERSION.SDK_INT); put("agent_version", BuildConfig.VERSION_NAME)
        put("device_owner", authority.deviceOwner); put("profile_owner", authority.profileOwner); put("admin_active", authority.adminActive)
        putJsonArray("capabilities") { authority.commands().forEach { add(it) } }
    }
    fun heartbeat(uuid: String, appliedVersion: Long): JsonObject = buildJsonObject {
        metadata().forEach { (key, value) -> put(key, value) }; put("device_uuid", uuid); put("policy_version", appliedVersion)
        // The battery_level key is omitted whenever the reported capacity falls outside 0..100.
        context.getSystemService(BatteryManager::class.java).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 }?.let { put("battery_level", it) }
        // Storage figures describe the volume that holds the app's files directory.
        val stats = StatFs(context.filesDir.path); put("storage_total", stats.totalBytes); put("storage_available", stats.availableBytes)
    }
}
