// Stand-in for the OTA update servers (app and firmware; not the real servers): the HTTPS proxy of pom.xml's argLine.
package com.alvivio.bajiapp.stubs

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Properties
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Listens on 127.0.0.1:18443 as the HTTP proxy that https.proxyHost names: a CONNECT to one of [HOSTS] gets
 * 200, then TLS is ended here with the certificate of update-server.p12 (the JVM trusts it through
 * javax.net.ssl.trustStore) and one plain HTTP/1.1 request is answered from [dir]:
 * - GET /ota/api/ota/check: the newest package of the asked target_type (".apk" is android, any other file is
 *   jieli with the asked product_model and hardware_rev) against current_version_code; size and sha256 from
 *   the file, the rest from the file's "<name>.properties" (version_name, version_code, force_update,
 *   release_notes, product_model, hardware_rev, signature_algorithm, firmware_signature).
 * - GET /ota/api/ota/download/<name>: the file. POST /ota/api/ota/report: the body is kept in [reports].
 */
class FakeUpdateServer private constructor(private val dir: File) {
    val reports: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    private val server = ServerSocket(18443, 50, InetAddress.getByName("127.0.0.1"))
    private val tls = SSLContext.getInstance("TLS").apply {
        val path = System.getProperty("javax.net.ssl.trustStore")
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, pass) } }
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }.keyManagers, null, null)
    }

    init {
        thread(isDaemon = true, name = "FakeUpdateServer") {
            while (true) {
                val sock = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { sock.use { tunnel(it) } } }
            }
        }
    }

    fun stop() = server.close()

    private fun tunnel(sock: Socket) {
        val (line, _) = readHead(sock.getInputStream())
        val host = line.split(" ").getOrNull(1)?.substringBefore(':')
        // A real proxy tunnels a CONNECT to any host it can reach. Here any other host, or any
        // other method, gets a 403 and the socket closes without forwarding anything.
        if (!line.startsWith("CONNECT ") || host !in HOSTS) return respond(sock.getOutputStream(), 403, "text/plain", ByteArray(0))
        sock.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        (tls.socketFactory.createSocket(sock, host, 443, true) as SSLSocket).use { ssl ->
            ssl.useClientMode = false
            val (request, headers) = readHead(ssl.inputStream)
            // HTTP/1.1 servers must also accept chunked bodies. This one reads only Content-Length
            // bytes, so a chunked body is read as empty.
            val body = ssl.inputStream.readNBytes(headers["content-length"]?.toInt() ?: 0)
            serve(request.split(" ").getOrElse(1) { "/" }, body, ssl.outputStream)
        }
    }

    private fun serve(target: String, body: ByteArray, out: OutputStream) {
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            path == "/ota/api/ota/check" -> respond(out, 200, JSON, JSONObject().put("success", true).put("data", check(query)).toString().toByteArray())
            path == "/ota/api/ota/report" -> {
                reports += JSONObject(String(body))
                respond(out, 200, JSON, """{"success":true}""".toByteArray())
            }
            path.startsWith(DOWNLOAD) && File(dir, path.removePrefix(DOWNLOAD)).isFile ->
                respond(out, 200, "application/octet-stream", File(dir, path.removePrefix(DOWNLOAD)).readBytes())
            else -> respond(out, 404, JSON, """{"success":false,"message":"not found"}""".toByteArray())
        }
    }

    /** The newest package for the query, or update_available false when none is newer than current_version_code. */
    private fun check(q: Map<String, String>): JSONObject {
        val android = q["target_type"] == "android"
        val newest = dir.listFiles().orEmpty().filter { it.isFile && !it.name.endsWith(".properties") }
            .map { it to Properties().apply { File(dir, "${it.name}.properties").takeIf(File::isFile)?.reader()?.use(::load) } }
            .filter { (f, p) ->
                f.name.endsWith(".apk") == android &&
                    (android || (p["product_model"] == q["product_model"] && p["hardware_rev"] == q["hardware_rev"]))
            }
            .maxByOrNull { it.second.getProperty("version_code", "0").toLong() }
        val current = q["current_version_code"]?.toLongOrNull() ?: 0L
        val (file, p) = newest?.takeIf { it.second.getProperty("version_code", "0").toLong() > current }
            ?: return JSONObject().put("update_available", false)
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        return JSONObject().put("update_available", true).put("package_id", "${q["target_type"]}-${file.name}")
            .put("target_type", q["target_type"]).put("file_name", file.name).put("file_size", file.length())
            .put("sha256", sha).put("download_url", "api/ota/download/${file.name}")
            .put("force_update", p.getProperty("force_update") == "true").apply {
                for (key in listOf("version_name", "version_code", "release_notes", "product_model", "hardware_rev",
                    "signature_algorithm", "firmware_signature")) p.getProperty(key)?.let { put(key, it) }
            }
    }

    private fun readHead(input: InputStream): Pair<String, Map<String, String>> {
        val text = StringBuilder()
        while (!text.endsWith("\r\n\r\n")) text.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
        val lines = text.lines().filter { it.isNotEmpty() }
        return lines.firstOrNull().orEmpty() to lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
    }

    private fun respond(out: OutputStream, code: Int, type: String, body: ByteArray) {
        out.write("HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        out.write(body)
        out.flush()
    }

    companion object {
        private val HOSTS = setOf("updates.example", "ota-host.example")
        private const val JSON = "application/json"
        private const val DOWNLOAD = "/ota/api/ota/download/"

        /** Starts the server on the packages of [dir]; stop() it when done. */
        fun start(dir: File) = FakeUpdateServer(dir)
    }
}
