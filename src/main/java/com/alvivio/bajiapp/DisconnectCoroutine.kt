/*
 * Tears down a device session in a fixed order: upload access point, upload network, BLE link,
 * HTTP server, then UI refresh and toast.
 */
package com.alvivio.bajiapp

class DisconnectCoroutine(
    private val activity: MainActivity,
) {

    suspend fun run() {
        activity.requestDeviceUploadApClose()
        activity.releaseUploadNetwork()
        activity.ble.disconnect()
        activity.httpServer.stop()
        activity.updateDeviceUi()
        activity.toast(activity.getString(R.string.m_disconnected))
    }
}
