/*
 * Builds Retrofit clients for AgentApi after validating the server address. normalizedBase
 * canonicalizes and checks the base URL. create then wraps an OkHttp client with fixed timeouts
 * and an interceptor that adds headers. The shared json configuration is the converter for every
 * client it creates.
 */
package com.prileria.mdm.network

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiFactory {
    /**
     * Unknown server fields are ignored rather than failing decoding. Nulls are left out when
     * encoding, so a stored configuration without kiosk parses again with PolicyParser.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    fun normalizedBase(value: String): String {
        val url = value.trim().trimEnd('/') + "/"
        val parsed = url.toHttpUrl()
        if (!parsed.isHttps || parsed.username.isNotEmpty() || parsed.password.isNotEmpty() ||
            parsed.query != null || parsed.fragment != null) throw IllegalArgumentException("Servidor HTTPS inválido")
        if (!parsed.encodedPath.endsWith("/api/v1/")) throw IllegalArgumentException("A URL deve terminar em /api/v1/")
        return parsed.toString()
    }

    fun create(base: String, token: String? = null): AgentApi {
        val normalized = normalizedBase(base)
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder().header("Accept", "application/json")
                // The token is captured when the client is built, so a changed token needs a new
                // create call.
                if (token != null) builder.header("Authorization", "Bearer $token")
                chain.proceed(builder.build())
            }.build()
        return Retrofit.Builder().baseUrl(normalized).client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType())).build()
            .create(AgentApi::class.java)
    }
}
