package com.prileria.mdm.security

import android.content.Context
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Keeps the enrolment credential, as JSON, and the installation id in the app's private
 * preferences. Writes are committed before they return, so a rotated token is never lost.
 */
class SecureCredentialStore(context: Context) {
    private val preferences = context.getSharedPreferences("mdm-credentials", Context.MODE_PRIVATE)

    fun read(): Credential? = preferences.getString("credential", null)?.let { Json.decodeFromString(Credential.serializer(), it) }

    fun save(credential: Credential) {
        preferences.edit().putString("credential", Json.encodeToString(Credential.serializer(), credential)).commit()
    }

    /**
     * Created on first use and then always the same for this installation.
     */
    @Synchronized fun installationId(): String = preferences.getString("installation_id", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("installation_id", it).commit() }
}
