/*
 * Installs and removes app packages on a device-owner device and tracks each deployment under a
 * "deployment.<id>" diagnostic record. ensureInstalled builds an id from package name and hash,
 * reads that record through state, and either verifies the package, starts install, or reports the
 * recorded state. install downloads the APK over HTTPS, checks its hash and package name, and
 * commits it to a PackageInstaller session. Both install and remove write PENDING before handing a
 * callback PendingIntent to the installer, so results arrive later at InstallResultReceiver, keyed
 * by the same id.
 */
package com.prileria.mdm.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.prileria.mdm.data.AgentDao
import com.prileria.mdm.data.DiagnosticEntity
import com.prileria.mdm.domain.ApplicationPolicy
import com.prileria.mdm.domain.Operation
import com.prileria.mdm.domain.OperationStatus
import com.prileria.mdm.domain.PolicyParser
import com.prileria.mdm.policy.CapabilityChecker
import com.prileria.mdm.receiver.InstallResultReceiver
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Redirects are disabled so the fetched host is the one install validated, and callTimeout caps
 * the whole download at five minutes. In ensureInstalled, package "a.b" with hash "ff…" gives id
 * "policy-a.b-ff…", so a new hash starts a separate deployment. Starting an install still reports
 * FAILED because success only arrives through the callback. CancellationException is rethrown so
 * coroutine cancellation is not turned into a FAILED result.
 */
class PackageDeploymentService(private val context: Context, private val dao: AgentDao, private val authority: CapabilityChecker) { private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(5, TimeUnit.MINUTES).build(); suspend fun ensureInstalled(policy: ApplicationPolicy): Operation { if (policy.source != "apk") return Operation(OperationStatus.UNSUPPORTED, "Managed Play exige integração Android Enterprise do servidor"); val id = "policy-${policy.package_name}-${policy.sha256}"; return when (val current = state(id)) { "SUCCESS" -> if (installed(policy.package_name)) Operation(OperationStatus.APPLIED) else Operation(OperationStatus.FAILED, "Pacote anteriormente instalado foi removido"); null -> try { install(id, policy.package_name, policy.download_url.orEmpty(), policy.sha256.orEmpty()); Operation(OperationStatus.FAILED, "Instalação iniciada; aguardando confirmação do PackageInstaller") } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { Operation(OperationStatus.FAILED, "APK não instalado; verifique URL, checksum e autoridade") }; else -> Operation(OperationStatus.FAILED, "Instalação pendente ou recusada: $current") } }
    /**
     * getPackageInfo throws when the package is absent, and runCatching maps any such throw to
     * false.
     */
    private fun installed(packageName: String): Boolean = runCatching { context.packageManager.getPackageInfo(packageName, 0); true }.getOrDefault(false)
    /**
     * Scans every diagnostic record and returns the first value whose key matches; null means this
     * id was never deployed.
     */
    suspend fun state(id: String): String? = dao.diagnostics().firstOrNull { it.key == "deployment.$id" }?.value
    /**
     * The request code comes from id.hashCode(), and the action embeds the full id, so intents for
     * different ids stay distinct even if hashes collide. FLAG_MUTABLE is needed on Android 12+ so
     * the installer can add its status extras, and FLAG_UPDATE_CURRENT refreshes the extras of an
     * existing intent.
     */
    private fun callback(id: String): PendingIntent = PendingIntent.getBroadcast(context, id.hashCode(), Intent(context, InstallResultReceiver::class.java).setAction("com.prileria.mdm.DEPLOYMENT.$id").putExtra("operation_id", id), (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT)
    // Downloads the APK (max 128 MiB), verifies its SHA-256 and package name, then installs it silently; the session is abandoned unless it was committed.
    suspend fun install(id: String, packageName: String, url: String, sha256: String) = withContext(Dispatchers.IO) { check(authority.deviceOwner && authority.sdk >= Build.VERSION_CODES.O); require(PolicyParser.packageValid(packageName) && packageName != context.packageName); require(sha256.matches(Regex("^[a-fA-F0-9]{64}$"))); val request = url.toHttpUrl(); require(request.isHttps && request.username.isEmpty() && request.password.isEmpty()); val file = File.createTempFile("mdm-install-", ".apk", context.cacheDir); try { client.newCall(Request.Builder().url(request).build()).execute().use { response -> check(response.isSuccessful); val body = requireNotNull(response.body); require(body.contentLength() <= 134_217_728L); var read = 0L; body.byteStream().use { input -> file.outputStream().use { output -> val buffer = ByteArray(DEFAULT_BUFFER_SIZE); while (true) { val count = input.read(buffer); if (count < 0) break; read += count; require(read <= 134_217_728L); output.write(buffer, 0, count) } } } }; val digest = MessageDigest.getInstance("SHA-256"); file.inputStream().use { input -> val buffer = ByteArray(DEFAULT_BUFFER_SIZE); while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) } }; require(digest.digest().joinToString("") { "%02x".format(it) }.equals(sha256, true)); require(context.packageManager.getPackageArchiveInfo(file.path, 0)?.packageName == packageName); val installer = context.packageManager.packageInstaller; val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(packageName); setSize(file.length()); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED) }; val sessionId = installer.createSession(params); var committed = false; try { installer.openSession(sessionId).use { session -> session.openWrite("base.apk", 0, file.length()).use { output -> file.inputStream().use { input -> input.copyTo(output) }; session.fsync(output) }; dao.diagnostic(DiagnosticEntity("deployment.$id", "PENDING")); session.commit(callback(id).intentSender); committed = true } } finally { if (!committed) installer.abandonSession(sessionId) } } finally { file.delete() } }
    /**
     * PENDING is written before uninstall so the callback result can overwrite it. The call
     * returns at once without waiting for removal, and it refuses to uninstall this agent's own
     * package.
     */
    suspend fun remove(id: String, packageName: String) { check(authority.deviceOwner); require(PolicyParser.packageValid(packageName) && packageName != context.packageName); dao.diagnostic(DiagnosticEntity("deployment.$id", "PENDING")); context.packageManager.packageInstaller.uninstall(packageName, callback(id).intentSender) }
}
