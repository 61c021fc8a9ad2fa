package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol

/** Waits for the final image status of a firmware transfer; legacy v1 manifests skip the type and request-id match. */
internal suspend fun MainActivity.waitFirmwareFinalStatus(
    dev: JieliFirmwareUpdater.DeviceInfo,
    requestId: Int,
): Int = waitImageStatus(
    MainActivity.FIRMWARE_FINAL_STATUS,
    180_000L,
    true,
    if (dev.legacyManifestV1) null else Protocol.IMG_CMD_FIRMWARE_URL.toInt(),
    if (dev.legacyManifestV1) null else requestId,
)
