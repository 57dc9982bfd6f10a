// A plain stand-in for the MDM server that the agent talks to (network/AgentApi.kt): the real server
// is a host that can't be had here. It serves the agent's API under https://<host>:<port>/api/v1/
// with the self-signed certificate in stand-in.p12, and keeps everything in its data folder:
//   codes.txt       enrollment codes that the operator gave out, one a line
//   policy.json     the policy the operator assigns: {"policy_version", "policy_uuid", "configuration"}
//   commands.json   the commands the operator queued: [{"uuid", "command", "payload", "expires_at"}]
//   files/          files served at /files/<name> (APKs for INSTALL_APPLICATION)
//   devices.json    written here: the enrolled devices and their tokens (delete one to revoke it)
//   enrollments.jsonl, heartbeats.jsonl, events.jsonl, command-log.jsonl: what the agent sent
// Start: see README.md. Used in-process by the tests.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class MdmServerStandIn(
    val data: File,
    port: Int = 8443,
    private val tokenLifetime: Duration = Duration.ofDays(30),
    keyStore: File = File("stubs/server/stand-in.p12"),
) {
    private class Refusal(val status: Int, message: String) : Exception(message)

    private val json = Json { prettyPrint = true }
    private val random = SecureRandom()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "https://localhost:$port/api/v1/"

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/") { exchange -> synchronized(this) { answer(exchange) } }
        data.mkdirs()
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (status, body, type) = try {
            val path = exchange.requestURI.path
            if (exchange.requestMethod == "GET" && path.startsWith("/files/")) {
                val file = File(data, "files/" + path.removePrefix("/files/")).takeIf { it.isFile && ".." !in path } ?: throw Refusal(404, "Arquivo desconhecido")
                Triple(200, file.readBytes(), "application/vnd.android.package-archive")
            } else {
                Triple(200, buildJsonObject { put("data", route(exchange, path.removePrefix("/api/v1/"))) }.toString().toByteArray(), JSON)
            }
        } catch (refusal: Refusal) {
            Triple(refusal.status, error(refusal.message), JSON)
        } catch (exception: Exception) {
            Triple(400, error(exception.message ?: exception.toString()), JSON)
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun error(message: String?) = buildJsonObject { put("error", message) }.toString().toByteArray()

    private fun route(exchange: HttpExchange, path: String): JsonElement {
        val method = exchange.requestMethod
        val body = if (method == "POST") Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject else JsonObject(emptyMap())
        if (method == "POST" && path == "enrollment") return enroll(body)
        if (!path.startsWith("device/")) throw Refusal(404, "Rota desconhecida")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val devices = devices()
        val device = devices.firstOrNull { it.text("access_token") == token && Instant.parse(it.text("expires_at")) > Instant.now() }
            ?: throw Refusal(401, "Token desconhecido")
        val uuid = device.text("uuid")
        val command = Regex("device/commands/([^/]+)/(acknowledge|result)").matchEntire(path)
        return when {
            method == "POST" && path == "device/token/rotate" -> {
                val issued = issue()
                saveDevices(devices.map { if (it === device) JsonObject(it + issued) else it })
                JsonObject(issued)
            }
            method == "POST" && path == "device/heartbeat" -> record("heartbeats.jsonl", uuid, body)
            method == "POST" && path == "device/events" -> {
                val events = body.getValue("events").jsonArray
                events.forEach { record("events.jsonl", uuid, it) }
                buildJsonObject { put("accepted", events.size) }
            }
            method == "GET" && path == "device/policy" -> policy()
            method == "GET" && path == "device/commands" -> {
                val answered = log("command-log.jsonl").filter { it.text("kind") == "result" }.map { it.text("command_uuid") }.toSet()
                JsonArray(queued().filter { it.text("uuid") !in answered })
            }
            method == "POST" && command != null -> {
                val (commandUuid, kind) = command.destructured
                if (queued().none { it.text("uuid") == commandUuid }) throw Refusal(404, "Comando desconhecido")
                record("command-log.jsonl", uuid, body, "command_uuid" to commandUuid, "kind" to kind)
            }
            else -> throw Refusal(404, "Rota desconhecida")
        }
    }

    private fun enroll(body: JsonObject): JsonElement {
        val code = body.text("enrollment_token")
        val codes = File(data, "codes.txt").takeIf { it.exists() }?.readLines()?.map { it.trim() }.orEmpty()
        if (code.isEmpty() || code !in codes) throw Refusal(403, "Código de inscrição desconhecido")
        val devices = devices()
        val expected = body["expected_device_uuid"]?.jsonPrimitive?.content
        val uuid = expected?.takeIf { known -> devices.any { it.text("uuid") == known } } ?: UUID.randomUUID().toString()
        val issued = issue()
        val device = JsonObject(mapOf("uuid" to JsonPrimitive(uuid)) + issued + mapOf(
            "installation_id" to (body["installation_id"] ?: JsonPrimitive("")),
            "enrolled_at" to JsonPrimitive(Instant.now().toString()),
        ))
        saveDevices(devices.filter { it.text("uuid") != uuid } + device)
        record("enrollments.jsonl", uuid, JsonObject(body - "enrollment_token"))
        return JsonObject(issued + ("device" to buildJsonObject { put("uuid", uuid) }))
    }

    private fun issue(): Map<String, JsonElement> = mapOf(
        "access_token" to JsonPrimitive(ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }),
        "expires_at" to JsonPrimitive(Instant.now().plus(tokenLifetime).toString()),
    )

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content.orEmpty()

    private fun devices() = File(data, "devices.json").takeIf { it.exists() }
        ?.let { Json.parseToJsonElement(it.readText()).jsonArray.map { device -> device.jsonObject } }.orEmpty()

    private fun saveDevices(devices: List<JsonObject>) =
        File(data, "devices.json").writeText(json.encodeToString(JsonArray.serializer(), JsonArray(devices)))

    private fun policy(): JsonElement = File(data, "policy.json").takeIf { it.exists() }?.let { Json.parseToJsonElement(it.readText()) }
        ?: buildJsonObject { put("policy_version", 0); put("policy_uuid", null as String?); put("configuration", JsonObject(emptyMap())) }

    private fun queued() = File(data, "commands.json").takeIf { it.exists() }
        ?.let { Json.parseToJsonElement(it.readText()).jsonArray.map { command -> command.jsonObject } }.orEmpty()

    fun log(name: String): List<JsonObject> = File(data, name).takeIf { it.exists() }?.readLines().orEmpty()
        .filter { it.isNotBlank() }.map { Json.parseToJsonElement(it).jsonObject }

    private fun record(name: String, device: String, body: JsonElement, vararg fields: Pair<String, String>): JsonObject {
        val line = buildJsonObject {
            put("device_uuid", device)
            put("received_at", Instant.now().toString())
            fields.forEach { (key, value) -> put(key, value) }
            put("body", body)
        }
        File(data, name).appendText("$line\n")
        return JsonObject(emptyMap())
    }

    companion object {
        private val PASSWORD = "stand-in".toCharArray()
        private const val JSON = "application/json"
    }
}

/** Arguments: [port (8443)] [data folder (stubs/server/data)] [token lifetime in days (30)]. */
fun main(args: Array<String>) {
    val server = MdmServerStandIn(
        data = File(args.getOrElse(1) { "stubs/server/data" }),
        port = args.getOrElse(0) { "8443" }.toInt(),
        tokenLifetime = Duration.ofDays(args.getOrElse(2) { "30" }.toLong()),
    ).start()
    println("MDM server stand-in: ${server.baseUrl} (data: ${server.data.absolutePath}); Ctrl+C stops it")
    Thread.currentThread().join()
}
