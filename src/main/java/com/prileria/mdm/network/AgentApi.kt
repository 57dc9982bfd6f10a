/*
 * Declares the agent's HTTP contract with the management server as a Retrofit interface. It covers
 * enrollment, token rotation, heartbeat, versioned policy fetch, event upload, command polling,
 * and per-command acknowledgement and result. Every call suspends and exchanges raw JSON objects,
 * so field access is left to the callers.
 */
package com.prileria.mdm.network

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AgentApi {
    /**
     * Paths lack a leading slash, so they resolve beneath the base URL's path.
     */
    @POST("enrollment")
    suspend fun enroll(@Body body: JsonObject): JsonObject

    @POST("device/token/rotate")
    suspend fun rotate(@Body body: JsonObject = buildJsonObject {}): JsonObject

    @POST("device/heartbeat")
    suspend fun heartbeat(@Body body: JsonObject): JsonObject

    @GET("device/policy")
    suspend fun policy(@Query("version") version: Long): JsonObject

    @POST("device/events")
    suspend fun events(@Body body: JsonObject): JsonObject

    @GET("device/commands")
    suspend fun commands(): JsonObject

    @POST("device/commands/{uuid}/acknowledge")
    suspend fun acknowledge(@Path("uuid") uuid: String, @Body body: JsonObject = buildJsonObject {}): JsonObject

    @POST("device/commands/{uuid}/result")
    suspend fun result(@Path("uuid") uuid: String, @Body body: JsonObject): JsonObject
}
