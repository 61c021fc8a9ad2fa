/*
 * Builds a new OkHttpClient on each invoke(), with fixed timeouts, redirects followed and HTTP/1.1
 * only. Its DNS adds a fixed address for the update host.
 */
package com.alvivio.bajiapp

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol

internal object AppUpdaterHttpClient : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .protocols(listOf(Protocol.HTTP_1_1))
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
        // For the update host, a fixed address is appended after the system resolver's results.
        if (!hostname.equals("updates.example", ignoreCase = true)) {
            return Dns.SYSTEM.lookup(hostname)
        }
        // A lookup failure is swallowed here, so the fixed address is still returned.
        val resolved = runCatching { Dns.SYSTEM.lookup(hostname) }.getOrDefault(emptyList())
                val fallback = InetAddress.getByName("203.0.113.10")
                // System results stay first, and distinctBy drops the fixed address if they
                // already contain it.
                return (resolved + fallback).distinctBy { it.hostAddress }
            }
        })
        .build()
}
