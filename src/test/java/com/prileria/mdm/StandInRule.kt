/*
 * Gives each test its own MdmServerStandIn. before() makes a temporary data folder, writes
 * codes.txt holding CODE, and starts the server with the given port and token lifetime. after()
 * stops the server and deletes that folder. In between, tests set the server's answers by writing
 * files into the folder and read what the agent sent through log().
 */
package com.prileria.mdm

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import org.junit.rules.ExternalResource
import stubs.server.MdmServerStandIn

/** Runs the MDM server's stand-in in-process on a fresh data folder that knows the code [CODE]. */
class StandInRule(private val tokenLifetime: Duration = Duration.ofDays(30), private val port: Int = 0) : ExternalResource() {
    lateinit var server: MdmServerStandIn
    val baseUrl get() = server.baseUrl

    override fun before() {
        val data = Files.createTempDirectory("stand-in").toFile()
        // codes.txt holds CODE as its only line, so any other enrolment code is unknown to the
        // server.
        File(data, "codes.txt").writeText("$CODE\n")
        server = MdmServerStandIn(data, port, tokenLifetime).start()
    }

    override fun after() {
        server.stop()
        server.data.deleteRecursively()
    }

    /**
     * Missing parent folders are created first, so nested names such as files/... can be written.
     */
    fun write(name: String, text: String) = File(server.data, name).apply { parentFile.mkdirs() }.writeText(text)

    fun log(name: String) = server.log(name)

    /** Serves the test APK (package com.corp.sample) under /files/; answers its URL and SHA-256. */
    fun publishSample(): Pair<String, String> {
        val apk = javaClass.getResourceAsStream("/sample.apk")!!.readBytes()
        File(server.data, "files").mkdirs()
        File(server.data, "files/sample.apk").writeBytes(apk)
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        return baseUrl.replace("api/v1/", "files/sample.apk") to sha256
    }

    companion object {
        const val CODE = "ENR-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
    }
}
