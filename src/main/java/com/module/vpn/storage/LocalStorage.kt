/*
 * Holds in-memory flags and a start timestamp for the VPN and its service. Each value is backed by
 * an atomic, so reads and writes from different threads see the latest value without locks.
 */
package com.module.vpn.storage

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class LocalStorage {
    private val _vpnConnected = AtomicBoolean(false)
    private val _serviceActive = AtomicBoolean(false)
    private val _serviceStartTime = AtomicLong(0)
    private val _mainActivityOpened = AtomicBoolean(false)

    var vpnConnected: Boolean
        get() = _vpnConnected.get()
        set(value) = _vpnConnected.set(value)

    var serviceActive: Boolean
        get() = _serviceActive.get()
        set(value) = _serviceActive.set(value)

    var serviceStartTime: Long
        get() = _serviceStartTime.get()
        set(value) = _serviceStartTime.set(value)

    var mainActivityOpened: Boolean
        get() = _mainActivityOpened.get()
        set(value) = _mainActivityOpened.set(value)

    /**
     * Reads the start time and the clock separately, so it is not one atomic snapshot. A start of
     * 0 or less means "not started" and yields 0. For example, start 10_000 ms and now 75_500 ms
     * give 65 seconds, truncated by toSeconds.
     */
    val serviceUptime: Long
        get() {
            val start = serviceStartTime
            return if (start > 0) {
                val current = System.currentTimeMillis()
                TimeUnit.MILLISECONDS.toSeconds(current - start)
            } else {
                0
            }
        }
}
