/*
 * Checks whether a local HTTP server is reachable by sending a raw GET /__ping request over a
 * plain socket and reading only the first line of the reply.
 */
package com.alvivio.bajiapp

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket

internal class LocalHttpPinger(private val host: String, private val port: Int) {

    /** Returns true when the status line of the GET /__ping answer contains "200"; any failure counts as false. */
    fun verify(): Boolean {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 1200)
                socket.soTimeout = 1200
                val output = socket.getOutputStream()
                output.write(buildString {
                    append("GET /__ping HTTP/1.1\r\nHost: ")
                    append(host)
                    append("\r\nConnection: close\r\n\r\n")
                }.toByteArray(Charsets.ISO_8859_1))
                output.flush()
                val reader = BufferedReader(
                    InputStreamReader(
                        socket.inputStream,
                        Charsets.ISO_8859_1
                    )
                )
                // Only the status line is read: "HTTP/1.1 200 OK" passes, while an empty stream
                // yields null and false.
                reader.readLine()?.contains("200") == true
            }
        } catch (t: Throwable) {
            false
        }
    }
}
