package com.alvivio.bajiapp

/** Prepares the hotspot; returns true once it is ready. */
internal suspend fun MainActivity.prepareHotspot(): Boolean = ensureHotspotReady()
