/*
 * Keeps transfer-link state in one process-wide object, so every screen sees the same HTTP server,
 * BLE manager, network handles and hotspot credentials. Only the two Boolean flags are @Volatile;
 * the other fields are plain and unsynchronized.
 */
package com.alvivio.bajiapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import com.alvivio.bajiapp.ble.BleManager
import com.alvivio.bajiapp.net.BmjpHttpServer

/**
 * 进程内单例：BLE 控制链路 / HTTP 传输服务 / 上传热点 的跨 Activity 共享状态。
 */
object LinkHolder {
    @Volatile var transferUsesPhoneHotspot: Boolean = false
    @Volatile var deviceOnHotspot: Boolean = false
    val httpServer: BmjpHttpServer = BmjpHttpServer()

    // 上传网络
    var uploadNetwork: Network? = null
    var uploadApIp: String? = null
    var uploadNetworkCallback: ConnectivityManager.NetworkCallback? = null

    // 手机本地热点
    var phoneHotspot: WifiManager.LocalOnlyHotspotReservation? = null
    var phoneHotspotSsid: String? = null
    var phoneHotspotPass: String? = null

    // BLE 单例（懒加载，进程级）
    private var bleInstance: BleManager? = null
    /**
     * The first call builds the manager from the application context, so no Activity is retained.
     * Later calls return that instance and ignore ctx.
     */
    fun ble(ctx: Context): BleManager =
        bleInstance ?: BleManager(ctx.applicationContext).also { bleInstance = it }

    // 上传热点凭据
    var uploadApSsid: String? = null
    var uploadApPass: String? = null
}
