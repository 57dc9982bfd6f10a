/*
 * Keeps the agent screen's state in one StateFlow, rebuilt by refresh from stored credentials, the
 * stored policy row, diagnostics and a log tail. The init block collects the DAO's policy flow, so
 * every emitted policy change reruns refresh. enroll and sync launch work in viewModelScope and
 * set busy at the start and clear it in a finally block. Failures in refresh do not reset the
 * other fields; they only set a message.
 */
package com.prileria.mdm.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prileria.mdm.AgentGraph
import com.prileria.mdm.domain.PolicyResult
import com.prileria.mdm.network.ApiFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import retrofit2.HttpException

class AgentViewModel(private val graph: AgentGraph) : ViewModel() {
    /**
     * Only this class writes the flow; the UI reads the read-only view exposed as state.
     */
    private val mutable = MutableStateFlow(AgentUiState())
    val state: StateFlow<AgentUiState> = mutable.asStateFlow()
    // Every stored policy change triggers a full state refresh.
    init { viewModelScope.launch { graph.dao.observePolicy().collect { refresh() } } }
    /**
     * Runs on the caller's context except the log tail, and on any exception keeps the previous
     * fields and only replaces the message.
     */
    suspend fun refresh() {
        try {
            val credential = graph.credentials.read()
            val entity = graph.dao.policy()
            // A missing policy row gives a null result; a malformed stored result string throws
            // and lands in the catch below.
            val result = entity?.let { ApiFactory.json.decodeFromString(PolicyResult.serializer(), it.result) }
            // associate keeps the last value when two diagnostics share a key.
            val diagnostics = graph.dao.diagnostics().associate { it.key to it.value }
            val logs = withContext(Dispatchers.IO) { graph.logs.tail() }
            mutable.update {
                it.copy(
                    enrolled = credential != null, uuid = credential?.deviceUuid.orEmpty(),
                    baseUrl = credential?.baseUrl.orEmpty(),
                    // Managed only when device owner, enrolled and a successfully applied assigned policy exists.
                    protectedDevice = graph.authority.deviceOwner && credential != null && entity != null &&
                        entity.assigned && result != null && result.success && entity.version > 0L,
                    deviceOwner = graph.authority.deviceOwner,
                    profileOwner = graph.authority.profileOwner, adminActive = graph.authority.adminActive,
                    policyVersion = entity?.appliedVersion ?: 0L, result = result,
                    configuration = entity?.configuration.orEmpty(), diagnostics = diagnostics,
                    logs = logs
                )
            }
        } catch (_: Exception) {
            mutable.update {
                it.copy(message = "Armazenamento seguro indisponível. Solicite recuperação administrativa.")
            }
        }
    }
    fun enroll(base: String, code: String): Job = viewModelScope.launch {
        mutable.update { it.copy(busy = true, message = "") }
        // The outer finally clears busy on success, on either error branch and on cancellation.
        try {
            // Enroll, sync and refresh run in order, so a sync failure after a successful enroll
            // still shows one of the error messages below.
            try { graph.repository.enroll(base, code); graph.repository.sync(); refresh(); mutable.update { it.copy(message = "Dispositivo registrado. Verifique o resultado das políticas.") } }
            catch (e: HttpException) { mutable.update { it.copy(message = "Inscrição recusada pelo servidor (HTTP ${e.code()}).") } }
            catch (_: Exception) { mutable.update { it.copy(message = "Não foi possível registrar. Verifique o código, o servidor HTTPS e a conexão.") } }
        } finally { mutable.update { it.copy(busy = false) } }
    }
    /**
     * refresh catches its own exceptions, so only exceptions from repository.sync reach the
     * caller.
     */
    suspend fun foregroundSync() { graph.repository.sync(); refresh() }
    /**
     * No catch here, so sync or refresh errors propagate, but the finally still clears busy.
     */
    fun sync(): Job = viewModelScope.launch {
        // Unlike enroll, this leaves any earlier message in place.
        mutable.update { it.copy(busy = true) }
        try {
            foregroundSync()
        } finally {
            mutable.update { it.copy(busy = false) }
        }
    }
}
