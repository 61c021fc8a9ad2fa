/*
 * Process-wide flags and a set of claimed version keys that gate the automatic App update
 * reminder. Every accessor is synchronized on the object, so threads share one consistent state. A
 * check starts with tryBeginAppCheck, can mark completeAppCheck to block all later checks, and
 * clears running with finishAppCheck.
 */
package com.alvivio.bajiapp

/**
 * Per-process state of the automatic App update reminder: one check at a time, no new check once one
 * has completed, and each version offered once unless its claim is released.
 */
object OtaReminderSession {
    private var running = false
    private var completed = false
    private val claimedVersions = mutableSetOf<String>()

    /** Starts a check unless one is running or one has already completed in this process. */
    @Synchronized
    fun tryBeginAppCheck(): Boolean {
        if (running || completed) return false
        running = true
        return true
    }

    @Synchronized
    fun isAppCheckRunning(): Boolean = running

    /** No further automatic check runs in this process. */
    @Synchronized
    fun completeAppCheck() {
        completed = true
    }

    @Synchronized
    fun finishAppCheck() {
        running = false
    }

    /**
     * Joins the three parts with "|", and null parts print as null. For example, a package with no
     * version code and no name gives "pkg|null|null".
     */
    fun appVersionKey(packageId: String?, versionCode: Long?, versionName: String?): String =
        "$packageId|$versionCode|$versionName"

    /** True only for the first claim of [key]. */
    @Synchronized
    fun claimAppVersion(key: String): Boolean = claimedVersions.add(key)

    @Synchronized
    fun releaseAppVersion(key: String) {
        claimedVersions.remove(key)
    }
}
