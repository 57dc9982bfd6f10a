/*
 * Runs the device agent's contact with the management server: enrollment stores a credential, and
 * each sync rotates the token when needed, sends heartbeats, pulls and applies policy, executes
 * received commands, reports their results and uploads queued events. Enroll, sync and
 * reapplyOffline all run under one Mutex, so they never overlap. Policy is written as an
 * unconfirmed pending result before the engine runs, then overwritten with the engine's result.
 * Events are first stored through the dao and only leave the device in a later sync batch.
 */
package com.prileria.mdm.repository

import android.content.Context
import com.prileria.mdm.data.AgentDao
import com.prileria.mdm.data.CommandEntity
import com.prileria.mdm.data.DiagnosticEntity
import com.prileria.mdm.data.EventEntity
import com.prileria.mdm.data.PolicyEntity
import com.prileria.mdm.domain.CommandAction
import com.prileria.mdm.domain.CommandDecision
import com.prileria.mdm.domain.KioskPolicy
import com.prileria.mdm.domain.PolicyConfiguration
import com.prileria.mdm.domain.PolicyParser
import com.prileria.mdm.domain.PolicyResult
import com.prileria.mdm.domain.ProtocolBatch
import com.prileria.mdm.network.AgentApi
import com.prileria.mdm.network.ApiFactory
import com.prileria.mdm.network.data
import com.prileria.mdm.network.long
import com.prileria.mdm.network.string
import com.prileria.mdm.policy.CapabilityChecker
import com.prileria.mdm.policy.PolicyEngine
import com.prileria.mdm.security.Credential
import com.prileria.mdm.security.SecureCredentialStore
import com.prileria.mdm.service.CommandExecutor
import com.prileria.mdm.service.DeviceInformationService
import com.prileria.mdm.util.PrivateLog
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import retrofit2.HttpException

class AgentRepository(
    private val context: Context,
    val credentials: SecureCredentialStore,
    val dao: AgentDao,
    val authority: CapabilityChecker,
    private val information: DeviceInformationService,
    private val engine: PolicyEngine,
    private val executor: CommandExecutor,
    val logs: PrivateLog,
) {
    /**
     * The Mutex is not reentrant, so code running inside withLock must not call enroll, sync or
     * reapplyOffline, or it would suspend forever.
     */
    private val lock = Mutex()
    private val json = ApiFactory.json

    /**
     * The code is trimmed and must be "ENR-" plus exactly 64 lowercase hex characters, or an
     * IllegalArgumentException is thrown before any network call. When a credential already
     * exists, its device uuid is sent as expected_device_uuid.
     */
    suspend fun enroll(baseUrl: String, code: String) = lock.withLock {
        require(code.trim().matches(Regex("^ENR-[a-f0-9]{64}$"))) { "Código de inscrição inválido" }
        val normalizedBaseUrl = ApiFactory.normalizedBase(baseUrl)
        val existing = credentials.read()
        val body = buildJsonObject {
            // Metadata is written first, so the fixed keys put after it replace any metadata entry
            // with the same name.
            information.metadata().forEach { (key, value) -> put(key, value) }
            put("installation_id", credentials.installationId())
            put("management_mode", authority.managementMode)
            put("enrollment_token", code.trim())
            if (existing != null) put("expected_device_uuid", existing.deviceUuid)
        }
        val api = ApiFactory.create(normalizedBaseUrl)
        val data = api.enroll(body).data()
        val device = data.getValue("device").jsonObject
        // The credential is saved only after the enroll call returned data, so a failed request
        // leaves any previous credential untouched.
        credentials.save(Credential(
            baseUrl = normalizedBaseUrl,
            token = data.string("access_token"),
            deviceUuid = device.string("uuid"),
            expiresAt = data.string("expires_at"),
        ))
        diagnostic("auth", "OK")
        logs.record("ENROLLMENT_SUCCESS")
        // Like every event, this one is only queued locally until a later sync uploads it.
        event("management_state_changed", "Autoridade Android declarada", buildJsonObject {
            put("device_owner", authority.deviceOwner)
            put("profile_owner", authority.profileOwner)
            put("admin_active", authority.adminActive)
        })
    }

    /**
     * Returns true when there is no credential, because there is nothing to sync. It returns false
     * when an HTTP or other exception occurs, after recording a diagnostic, and rethrows
     * cancellation. Work runs on the IO dispatcher while holding the lock.
     */
    suspend fun sync(): Boolean = withContext(Dispatchers.IO) {
        lock.withLock {
            try {
                val current = credentials.read() ?: return@withContext true
                // The token is rotated once it expires within seven days.
                val activeCredential = if (Instant.parse(current.expiresAt) < Instant.now().plus(7, ChronoUnit.DAYS)) {
                    // Rotation authenticates with the old token, and the new one is saved at once,
                    // so a later failure in this sync does not lose it.
                    val refreshed = ApiFactory.create(current.baseUrl, current.token).rotate().data()
                    current.copy(token = refreshed.string("access_token"), expiresAt = refreshed.string("expires_at"))
                        .also { credentials.save(it) }
                } else current
                val api = ApiFactory.create(activeCredential.baseUrl, activeCredential.token)
                // The heartbeat is sent again after commands run, so the applied policy version it
                // reports includes any policy applied during this sync.
                heartbeat(api, activeCredential.deviceUuid)
                syncPolicy(api)
                api.commands().getValue("data").jsonArray.forEach { element ->
                    val item = element.jsonObject
                    val uuid = item.string("uuid")
                    // This only validates the uuid. A malformed value throws before the command is
                    // stored and ends the whole sync as a local error.
                    UUID.fromString(uuid)
                    dao.receive(CommandEntity(
                        uuid = uuid,
                        command = item.string("command"),
                        payload = item.getValue("payload").toString(),
                        expiresAt = item.string("expires_at"),
                    ))
                }
                // Each outstanding command goes through CommandDecision. EXECUTE acknowledges,
                // records an event and runs the command. RECONCILE hands it to the executor. Any
                // other decision does nothing, but a finished result may still be reported below.
                dao.outstanding().forEach { command ->
                    when (CommandDecision.decide(command.state, command.reported)) {
                        CommandAction.EXECUTE -> {
                            try {
                                // The acknowledgement comes before execution. Any HTTP error other
                                // than 404 or 410 propagates and aborts the sync before the
                                // command runs.
                                api.acknowledge(command.uuid)
                            } catch (exception: HttpException) {
                                // A command the server no longer knows is marked as reported and skipped.
                                if (exception.code() != 410 && exception.code() != 404) {
                                    throw exception
                                }
                                dao.saveCommand(command.copy(reported = true))
                                return@forEach
                            }
                            event("command_received", "Comando persistido", buildJsonObject {
                                put("command_uuid", command.uuid)
                                put("command", command.command)
                            })
                            // The callback forces policy application past the unchanged-policy
                            // shortcut in syncPolicy, and it runs while this sync still holds the
                            // lock.
                            executor.execute(command) {
                                syncPolicy(api, forceApply = true)
                            }
                        }
                        CommandAction.RECONCILE -> executor.reconcile(command)
                        else -> Unit
                    }
                    // The command is re-read because the executor may have changed its state. A
                    // result is sent only once: when the command is TERMINAL, has a result and is
                    // not yet reported.
                    val terminal = dao.command(command.uuid)
                    if (terminal != null && terminal.state == "TERMINAL" && terminal.result != null && !terminal.reported) {
                        try {
                            api.result(terminal.uuid, json.parseToJsonElement(terminal.result).jsonObject)
                        } catch (exception: HttpException) {
                            if (exception.code() != 410 && exception.code() != 404) {
                                throw exception
                            }
                        }
                        // A 404 or 410 is treated like delivery, so the command is marked reported
                        // either way and never resent.
                        dao.saveCommand(terminal.copy(reported = true))
                    }
                }
                heartbeat(api, activeCredential.deviceUuid)
                val queued = dao.events()
                // ProtocolBatch decides how many events from the head of the queue fit in one
                // upload. Events queued during this sync are included.
                val selected = queued.take(
                    ProtocolBatch.eventCount(queued.map { it.body })
                )
                if (selected.isNotEmpty()) {
                    api.events(buildJsonObject {
                        put("events", JsonArray(selected.map { json.parseToJsonElement(it.body) }))
                    })
                    // Events are deleted only after the upload call returned, so a failed upload
                    // leaves them for the next sync.
                    dao.deleteEvents(selected.map { it.uuid })
                }
                dao.pruneCommands()
                dao.boundEvents()
                dao.pruneDeployments()
                // These diagnostics are written only when every step above succeeded.
                diagnostic("last_sync", Instant.now().toString())
                diagnostic("network", "OK")
                diagnostic("auth", "OK")
                logs.record("SYNC_SUCCESS")
                true
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: HttpException) {
                diagnostic("network", "HTTP_${exception.code()}")
                // A 401 or 403 also flags authentication for recovery, and other codes only update
                // the network diagnostic.
                if (exception.code() == 401 || exception.code() == 403) diagnostic("auth", "RECOVERY_REQUIRED")
                logs.record("SYNC_HTTP_${exception.code()}")
                false
            } catch (exception: Exception) {
                diagnostic("network", "OFFLINE_OR_LOCAL_ERROR")
                logs.record("SYNC_ERROR")
                false
            }
        }
    }

    private suspend fun heartbeat(api: AgentApi, deviceUuid: String) {
        val appliedVersion = dao.policy()?.appliedVersion ?: 0L
        api.heartbeat(information.heartbeat(deviceUuid, appliedVersion))
    }

    private fun desired(target: PolicyConfiguration, applied: PolicyConfiguration?) : PolicyConfiguration {
        // Restrictions and hardware keys dropped since the previous policy fall back to true,
        // and applications dropped from it become ALLOWED.
        val mergedRestrictions = linkedMapOf<String, Boolean>()
        applied?.restrictions?.keys?.forEach { mergedRestrictions[it] = true }
        mergedRestrictions.putAll(target.restrictions)
        val mergedHardware = linkedMapOf<String, Boolean>()
        applied?.hardware?.keys?.forEach { mergedHardware[it] = true }
        mergedHardware.putAll(target.hardware)
        val planned = target.application_policies.map { it.package_name }.toSet()
        val droppedApplications = applied?.application_policies.orEmpty()
            .filterNot { it.package_name in planned }
            .map { it.copy(state = "ALLOWED") }
        // Kiosk and installation follow the same fallback: if the target omits them but the
        // applied policy had them, kiosk becomes a default KioskPolicy and installation becomes
        // "allowed". If the applied policy had neither, they stay null. For example, applied
        // restrictions {camera:false, usb:false} and target {usb:false} merge to {camera:true,
        // usb:false}.
        return target.copy(
            restrictions = mergedRestrictions,
            hardware = mergedHardware,
            kiosk = target.kiosk ?: if (applied?.kiosk == null) null else KioskPolicy(),
            application_policies = target.application_policies + droppedApplications,
            installation = target.installation ?: if (applied?.installation == null) null else "allowed",
        )
    }

    /**
     * Returns whether the policy is applied successfully. The request sends the local version, or
     * 0 when there is none.
     */
    private suspend fun syncPolicy(api: AgentApi, forceApply: Boolean = false): Boolean {
        val local = dao.policy()
        val response = api.policy(local?.version ?: 0L).data()
        val version = response.long("policy_version")
        // For example, a local version of 7 and a server version of 6 throw an
        // IllegalStateException, which sync reports as a local error.
        check(version >= (local?.version ?: 0L)) { "Política regressiva rejeitada" }
        val target = PolicyParser.parse(response.getValue("configuration").toString())
        val appliedConfiguration = local?.let { PolicyParser.parse(it.configuration) }
        val requestedConfiguration = desired(target, appliedConfiguration)
        val encodedConfiguration = json.encodeToString(PolicyConfiguration.serializer(), requestedConfiguration)
        val currentResult = local?.let { json.decodeFromString(PolicyResult.serializer(), it.result) }
        // Application is skipped only when the version and the merged configuration both match the
        // stored ones and the stored result succeeded. A stored failure, or a pending result left
        // by an interrupted run, forces reapplication.
        if (!forceApply &&
            local != null &&
            local.version == version &&
            local.configuration == encodedConfiguration &&
            currentResult?.success == true
        ) return true
        // Because && binds tighter than ||, this is true when policy_uuid is present and not null,
        // or when the target lists any application policies.
        val hasDeployment = response["policy_uuid"] != null && response["policy_uuid"] != JsonNull ||
            target.application_policies.isNotEmpty()
        val pending = PolicyResult(
            version,
            false,
            Instant.now().toString(),
            emptyList(),
            emptyList(),
            emptyList(),
            mapOf("policy" to "Aplicação em andamento; ainda não confirmada"),
        )
        // The pending record keeps the previous appliedVersion, so if the process dies inside
        // engine.apply the stored state shows an unconfirmed attempt.
        dao.savePolicy(PolicyEntity(
            version = version,
            configuration = encodedConfiguration,
            result = json.encodeToString(PolicyResult.serializer(), pending),
            appliedVersion = local?.appliedVersion ?: 0L,
            assigned = hasDeployment,
        ))
        val result = engine.apply(version, requestedConfiguration)
        dao.savePolicy(PolicyEntity(
            version = version,
            configuration = encodedConfiguration,
            result = json.encodeToString(PolicyResult.serializer(), result),
            appliedVersion = if (result.success) version else (local?.appliedVersion ?: 0L),
            assigned = hasDeployment,
        ))
        policyEvent(
            result,
            if (result.success) {
                "Política confirmada pelas APIs Android"
            } else {
                "Política contém falhas ou restrições não suportadas"
            },
        )
        logs.record(if (result.success) "POLICY_APPLIED" else "POLICY_FAILED")
        return result.success
    }

    /**
     * Reapplies the stored configuration without any network call and returns at once when no
     * policy is stored. It uses the same pending-then-final pattern as syncPolicy, and its events
     * wait for the next sync.
     */
    suspend fun reapplyOffline() = lock.withLock {
        val local = dao.policy() ?: return@withLock
        dao.savePolicy(local.copy(
            result = json.encodeToString(
                PolicyResult.serializer(),
                PolicyResult(
                    local.version,
                    false,
                    Instant.now().toString(),
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    mapOf("policy" to "Reaplicação em andamento; ainda não confirmada"),
                ),
            ),
        ))
        val configuration = PolicyParser.parse(local.configuration)
        val result = engine.apply(local.version, configuration)
        dao.savePolicy(local.copy(
            result = json.encodeToString(PolicyResult.serializer(), result),
            appliedVersion = if (result.success) local.version else local.appliedVersion,
        ))
        policyEvent(result, "Reaplicação da política local no boot")
    }

    private suspend fun policyEvent(result: PolicyResult, message: String) {
        // The result may be split into several parts, and each becomes its own event numbered from
        // 1. For example, three parts produce part 1, 2 and 3, each with parts = 3, all of one
        // type chosen by the overall success.
        val parts = ProtocolBatch.policyParts(result)
        parts.forEachIndexed { index, part ->
            val data = buildJsonObject {
                json.encodeToJsonElement(PolicyResult.serializer(), part).jsonObject.forEach { (key, value) ->
                    put(key, value)
                }
                put("part", index + 1)
                put("parts", parts.size)
            }
            event(if (result.success) "policy_applied" else "policy_failed", message, data)
        }
    }

    /**
     * Takes no lock, so it can be called both inside the locked flows and from outside. The
     * message is cut to 1000 characters, and boundEvents runs after every insert.
     */
    suspend fun event(type: String, message: String, data: JsonObject = buildJsonObject {}) {
        val uuid = UUID.randomUUID().toString()
        val body = buildJsonObject {
            put("event_uuid", uuid)
            put("type", type)
            put("message", message.take(1000))
            put("data", data)
            put("occurred_at", Instant.now().toString())
        }
        dao.event(EventEntity(uuid, body.toString()))
        dao.boundEvents()
    }

    suspend fun diagnostic(key: String, value: String) {
        dao.diagnostic(DiagnosticEntity(key, value))
    }
}
