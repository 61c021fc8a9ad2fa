package com.alvivio.bajiapp.net

import java.net.Inet4Address
import java.net.NetworkInterface

object NetUtil {
    /**
     * If [peerIp] is in the same IPv4 /24 as an address on this device, returns our address
     * on that subnet (other than [peerIp] itself). Only a mask of 24 bits is supported.
     */
    fun sameSubnetIpv4(peerIp: String, maskBits: Int = 24): String? {
        val parts = peerIp.split(".")
        // Masks other than 24 return null.
        if (maskBits != 24 || parts.size != 4) return null
        // The trailing dot keeps prefix 10.0.1. from matching 10.0.10.x.
        val prefix = "${parts[0]}.${parts[1]}.${parts[2]}."
        return lanIpv4Candidates().map { it.second }.firstOrNull {
            it.startsWith(prefix) && it != peerIp
        }
    }

    /**
     * Returns a LAN IPv4 (site-local) address, e.g. 192.168.1.12. Prefers `wlan*`, or hotspot
     * interfaces when [preferHotspot] is set.
     */
    fun lanIpv4(preferHotspot: Boolean = false): String? {
        val candidates = lanIpv4Candidates()
        return if (preferHotspot) {
            // wlan1 comes before wlan, which would also match wlan1. With no prefix match, the
            // first candidate is used.
            lanIpv4Pick(candidates, "ap", "swlan", "wlan1", "wlan") ?: candidates.firstOrNull()?.second
        } else {
            lanIpv4Pick(candidates, "wlan", "swlan", "ap") ?: candidates.firstOrNull()?.second
        }
    }

    private fun lanIpv4Pick(candidates: List<Pair<String, String>>, vararg prefixes: String): String? {
        for (p in prefixes) {
            // Prefix order decides the winner, not interface order.
            candidates.firstOrNull { it.first.startsWith(p) }?.second?.let { return it }
        }
        return null
    }

    private fun lanIpv4Candidates(): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
            for (iface in ifaces) {
                if (!iface.isUp || iface.isLoopback) continue
                for (addr in iface.inetAddresses) {
                    if (addr is Inet4Address && addr.isSiteLocalAddress) {
                        out += iface.name to addr.hostAddress!!
                    }
                }
            }
        } catch (_: Exception) {
            // Any failure while listing interfaces yields an empty list, so the callers return
            // null.
            return emptyList()
        }
        return out
    }
}
