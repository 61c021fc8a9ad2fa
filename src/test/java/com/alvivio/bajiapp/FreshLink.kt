/*
 * Clears LinkHolder's static bleInstance by reflection before each test; after the test, it
 * disconnects whatever BleManager was made and clears the field again.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.BleManager
import org.junit.rules.ExternalResource

/**
 * LinkHolder keeps one BleManager per process: with this rule a test makes its own on its own application, and
 * drops that link when it ends.
 */
class FreshLink : ExternalResource() {
    private val field = LinkHolder::class.java.getDeclaredField("bleInstance").apply { isAccessible = true }

    override fun before() = field.set(null, null)

    override fun after() {
        (field.get(null) as BleManager?)?.disconnect()
        field.set(null, null)
    }
}
