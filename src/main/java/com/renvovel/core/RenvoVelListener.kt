package com.renvovel.core

/**
 * Callbacks of the VPN core. Every one has an empty default, so a listener overrides only what it
 * needs.
 */
interface RenvoVelListener {
    fun onStopped() {}

    fun onRestrictedPort(type: Int, ip: String, domain: String, port: Int) {}

    fun onRefreshAccessToken(refreshToken: String, accessToken: String) {}

    fun onConnectionError() {}

    fun onConnectionSuccess() {}

    fun onAuthError(error: String) {}

    fun onStarted() {}
}
