/*
 * Serves a single configured payload over bare HTTP/1.1, either an in-memory byte array or a file,
 * at one path, plus an optional firmware manifest and a fixed /__ping health check. The serve and
 * clear methods replace the payload fields together under the object lock, and each connection
 * takes one snapshot under that same lock, so a request never sees half of an old payload and half
 * of a new one. ensureStarted binds the socket and runs an accept thread that hands each
 * connection to its own thread, with at most two handled at once. stop closes the listener and
 * every open connection. The callbacks report requests, finished bodies and failures.
 */
package com.alvivio.bajiapp.net

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread

class BmjpHttpServer(val port: Int = 8765) {

    @Volatile var blob: ByteArray? = null
    @Volatile var file: File? = null

    @Volatile var servePath = "/v.bmjp"
    @Volatile var contentType = "application/octet-stream"
    @Volatile private var manifestBlob: ByteArray? = null
    @Volatile private var manifestPath: String? = null
    /**
     * The callbacks run on per-connection threads, not on the caller's thread.
     */
    @Volatile var onServed: ((String) -> Unit)? = null
    @Volatile var onRequest: ((String) -> Unit)? = null
    @Volatile var onError: ((String, String) -> Unit)? = null

    @Volatile private var running = false
    private var serverSocket: ServerSocket? = null
    private val activeSockets = Collections.synchronizedSet(mutableSetOf<Socket>())
    /**
     * Permits are taken with tryAcquire, which never waits, so a third simultaneous client is
     * closed at once rather than queued.
     */
    private val connectionSlots = Semaphore(2, true)

    @Synchronized
    fun serveBytes(path: String, bytes: ByteArray, type: String = "application/octet-stream") {
        servePath = path
        contentType = type
        file = null
        blob = bytes
        manifestBlob = null
        manifestPath = null
    }

    @Synchronized
    fun serveFile(path: String, src: File, type: String = "application/octet-stream") {
        servePath = path
        contentType = type
        blob = null
        file = src
        manifestBlob = null
        manifestPath = null
    }

    @Synchronized
    fun serveFirmware(path: String, src: File, manifest: ByteArray) {
        require(path.endsWith(".ufw", ignoreCase = true))
        servePath = path
        contentType = "application/octet-stream"
        blob = null
        file = src
        // The manifest path is derived from the payload path, for example "/fw.ufw" becomes
        // "/fw.ufw.manifest".
        manifestPath = "$path.manifest"
        // The manifest is copied, so later changes to the caller's array do not alter what is
        // served.
        manifestBlob = manifest.copyOf()
    }

    @Synchronized
    private fun payloadSnapshot(): PayloadSnapshot {
        return PayloadSnapshot(
            path = servePath,
            type = contentType,
            bytes = blob,
            source = file,
            manifestPath = manifestPath,
            manifest = manifestBlob,
        )
    }

    @Synchronized
    fun ensureStarted(bindHost: String = "0.0.0.0") {
        // A running server is reused only for the same host. A different host forces a stop and a
        // rebind on the same port.
        if (running && boundHost == bindHost) return
        if (running) stop()
        val ss = ServerSocket()
        ss.reuseAddress = true
        try {
            ss.bind(InetSocketAddress(InetAddress.getByName(bindHost), port))
        } catch (e: Exception) {
            // If bind fails, the unbound socket is closed before the error propagates, and the old
            // state stays stopped.
            ss.close()
            throw e
        }
        serverSocket = ss
        boundHost = bindHost
        running = true
        thread(start = true, isDaemon = true, name = "bmjp-http-accept") {
            // The identity check ends this loop after a restart, even though running is true again
            // for the new socket.
            while (running && serverSocket === ss) {
                // stop closes the socket, which makes a blocked accept throw, and that exits the
                // loop.
                val sock = try { ss.accept() } catch (_: Exception) { break }
                // Drop connections beyond the concurrent connection limit
                if (!connectionSlots.tryAcquire()) {
                    runCatching { sock.close() }
                    continue
                }
                activeSockets.add(sock)
                thread(start = true, isDaemon = true) {
                    try {
                        handle(sock)
                    } finally {
                        activeSockets.remove(sock)
                        // The slot is released in finally, so a handler that throws still frees
                        // its permit.
                        connectionSlots.release()
                    }
                }
            }
        }
    }

    /**
     * boundHost is only used by ensureStarted to decide whether a rebind is needed.
     */
    @Volatile private var boundHost: String = "0.0.0.0"

    @Synchronized
    fun stop() {
        running = false
        runCatching { serverSocket?.close() }
        // The set is copied under its own lock because iterating a synchronized set needs manual
        // locking. Closing these sockets also unblocks handlers waiting on reads.
        synchronized(activeSockets) { activeSockets.toList() }.forEach { s ->
            runCatching { s.close() }
        }
        serverSocket = null
    }

    @Synchronized
    fun clearPayload() {
        // The path and type are kept, so after this call requests to the old path fall through to
        // 404.
        blob = null
        file = null
        manifestBlob = null
        manifestPath = null
    }

    private fun handle(sock: Socket) {
        sock.use { s ->
            var requestPath = ""
            try {
                // Reads that stall for 10 seconds throw, and the failure is reported through
                // onError.
                s.soTimeout = 10_000
                val reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.ISO_8859_1), 8192)
                // A client that closes before sending a request line gets no response.
                val requestLine = reader.readLine() ?: return
                // Headers are read only to consume them. Their values and any request body are
                // ignored.
                while (true) {
                    val hdr = reader.readLine() ?: break
                    if (hdr.isEmpty()) break
                }
                // For example, "GET /v.bmjp HTTP/1.1" gives method GET and path /v.bmjp. The query
                // string is not removed, so "/v.bmjp?x=1" does not match and gets 404.
                val parts = requestLine.split(" ")
                val method = parts.getOrNull(0) ?: ""
                val path = parts.getOrNull(1).orEmpty()
                requestPath = path
                val out = s.getOutputStream()
                val payload = payloadSnapshot()
                val servedBlob = payload.bytes
                val servedFile = payload.source
                val servedManifestPath = payload.manifestPath
                val manifestBytes = payload.manifest

                // The ping answers whether or not a payload is set, and it fires no callbacks.
                if ((method == "GET" || method == "HEAD") && path == "/__ping") {
                    val body = "ok".toByteArray(Charsets.UTF_8)
                    val hdrs = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n" +
                        "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n"
                    out.write(hdrs.toByteArray(Charsets.ISO_8859_1))
                    if (method != "HEAD") out.write(body)
                    out.flush()
                    return
                }

                // When no manifest is set, servedManifestPath is null and never equals a path.
                if ((method == "GET" || method == "HEAD") && path == servedManifestPath && manifestBytes != null) {
                    // Manifest requests report onRequest but never onServed.
                    onRequest?.invoke(path)
                    val hdrs = "HTTP/1.1 200 OK\r\nContent-Type: application/vnd.sila.ota-manifest\r\n" +
                        "Content-Length: ${manifestBytes.size}\r\nCache-Control: no-store\r\n" +
                        "Connection: close\r\n\r\n"
                    out.write(hdrs.toByteArray(Charsets.ISO_8859_1))
                    if (method != "HEAD") out.write(manifestBytes)
                    out.flush()
                    return
                }

                // The byte payload is checked before the file branch, so if both fields were set,
                // blob would win.
                if ((method == "GET" || method == "HEAD") && path == payload.path && servedBlob != null) {
                    onRequest?.invoke(path)
                    val hdrs = "HTTP/1.1 200 OK\r\nContent-Type: ${payload.type}\r\n" +
                        "Content-Length: ${servedBlob.size}\r\nConnection: close\r\n\r\n"
                    out.write(hdrs.toByteArray(Charsets.ISO_8859_1))
                    if (method != "HEAD") out.write(servedBlob)
                    out.flush()
                    // onServed fires only after a full GET body is flushed, not for HEAD.
                    if (method != "HEAD") onServed?.invoke(path)
                    return
                }

                if ((method == "GET" || method == "HEAD") && path == payload.path &&
                    servedFile != null && servedFile.exists()) {
                    onRequest?.invoke(path)
                    val hdrs = "HTTP/1.1 200 OK\r\nContent-Type: ${payload.type}\r\n" +
                        "Content-Length: ${servedFile.length()}\r\nConnection: close\r\n\r\n"
                    out.write(hdrs.toByteArray(Charsets.ISO_8859_1))
                    if (method != "HEAD") {
                        FileInputStream(servedFile).use { it.copyTo(out, bufferSize = 65536) }
                    }
                    out.flush()
                    if (method != "HEAD") onServed?.invoke(path)
                    return
                }

                // The 404 also covers methods other than GET and HEAD.
                val body = "not found".toByteArray(Charsets.UTF_8)
                val hdrs = "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\n" +
                    "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n"
                out.write(hdrs.toByteArray(Charsets.ISO_8859_1))
                if (method != "HEAD") out.write(body)
                out.flush()
            } catch (e: Exception) {
                // When no request line was parsed, the path reported is a fixed placeholder
                // string.
                onError?.invoke(requestPath.ifEmpty { "未知路径" }, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private data class PayloadSnapshot(
        val path: String,
        val type: String,
        val bytes: ByteArray?,
        val source: File?,
        val manifestPath: String?,
        val manifest: ByteArray?,
    )
}
