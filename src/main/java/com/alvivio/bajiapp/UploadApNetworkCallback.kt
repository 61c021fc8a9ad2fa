/*
 * Follows the upload access-point network for the activity. On onAvailable it binds the process to
 * the network and records the network, this callback and the AP's ssid, pass and ip on the
 * activity. The shared done deferred completes at most once: false if binding fails or the request
 * is unavailable, true once a site-local IPv4 address in the AP's subnet appears. Losing the
 * recorded network clears that state, cancels the keep-alive job and removes the process binding.
 */
package com.alvivio.bajiapp

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import com.alvivio.bajiapp.MainActivity.UploadApInfo
import java.net.Inet4Address
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred

internal class UploadApNetworkCallback(
    private val cm: ConnectivityManager,
    private val activity: MainActivity,
    private val info: UploadApInfo,
    private val done: CompletableDeferred<Boolean?>,
    private val unavailable: AtomicBoolean
) :
    ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        val bound = cm.bindProcessToNetwork(network)
        activity.uploadNetwork = network
        activity.uploadNetworkCallback = this
        activity.uploadApSsid = info.ssid
        activity.uploadApPass = info.pass
        activity.uploadApIp = info.ip
        activity.deviceOnHotspot = bound
        activity.step(activity.getString(R.string.m_device_transfer_authorized))
        // A successful bind does not complete done; true waits for a matching address in
        // onLinkPropertiesChanged.
        if (!bound && !done.isCompleted) done.complete(false)
    }

    override fun onLinkPropertiesChanged(
        network: Network,
        linkProperties: LinkProperties
    ) {
        val addresses = linkProperties.linkAddresses
            .mapNotNull { it.address as? Inet4Address }
        val selected =
            addresses.firstOrNull {
                it.isSiteLocalAddress
            }
        // With no site-local IPv4 address, done stays pending until a later change.
        val selectedHost = selected?.hostAddress ?: return
        if (selectedHost.isEmpty()) return
        if (!activity.isUploadSubnetIp(
                selectedHost,
                info.ip
            )
        ) return
        cm.bindProcessToNetwork(network)
        activity.uploadNetwork = network
        activity.uploadNetworkCallback = this
        activity.uploadApSsid = info.ssid
        activity.uploadApPass = info.pass
        activity.uploadApIp = info.ip
        activity.deviceOnHotspot = true
        activity.step(activity.getString(R.string.m_device_transfer_address_confirmed))
        if (!done.isCompleted) done.complete(true)
    }

    override fun onUnavailable() {
        // Both this case and a failed bind complete false, so the flag lets the waiter tell them
        // apart.
        unavailable.set(true)
        if (!done.isCompleted) done.complete(false)
    }

    override fun onLost(network: Network) {
        // Ignores the loss of any other network, so the current upload state is not cleared.
        if (activity.uploadNetwork != network) return
        activity.deviceOnHotspot = false
        activity.uploadNetwork = null
        activity.uploadApSsid = null
        activity.uploadApPass = null
        activity.uploadApIp = null
        activity.uploadKeepAliveJob?.cancel()
        activity.uploadKeepAliveJob = null
        runCatching { cm.bindProcessToNetwork(null) }
        activity.step(activity.getString(R.string.m_device_transfer_connection_lost))
    }
}
