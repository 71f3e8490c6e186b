package com.renvovel.core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Receives the core's callbacks and hands each one to every registered listener. The list may
 * change while a callback is handed on, as a listener that removes itself does.
 */
open class BaseRenvoVelListener : RenvoVelListener {
    private val listeners = CopyOnWriteArrayList<RenvoVelListener>()

    fun addListener(listener: RenvoVelListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: RenvoVelListener) {
        listeners.remove(listener)
    }

    override fun onStopped() = listeners.forEach { it.onStopped() }

    override fun onRestrictedPort(type: Int, ip: String, domain: String, port: Int) =
        listeners.forEach { it.onRestrictedPort(type, ip, domain, port) }

    override fun onRefreshAccessToken(refreshToken: String, accessToken: String) =
        listeners.forEach { it.onRefreshAccessToken(refreshToken, accessToken) }

    override fun onConnectionError() = listeners.forEach { it.onConnectionError() }

    override fun onConnectionSuccess() = listeners.forEach { it.onConnectionSuccess() }

    override fun onAuthError(error: String) = listeners.forEach { it.onAuthError(error) }

    override fun onStarted() = listeners.forEach { it.onStarted() }
}
