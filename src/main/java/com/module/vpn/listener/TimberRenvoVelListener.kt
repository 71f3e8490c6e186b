/*
 * Writes a Timber debug line for every core VPN callback, so the core's event sequence can be
 * followed in logs. Arguments appear only for the restricted-port and auth-error callbacks.
 */
package com.module.vpn.listener

import com.renvovel.core.RenvoVelListener
import timber.log.Timber

class TimberRenvoVelListener : RenvoVelListener {
    override fun onStopped() {
        Timber.d("onStopped(): ")
    }

    override fun onRestrictedPort(type: Int, ip: String, domain: String, port: Int) {
        Timber.d("onRestrictedPort(): type = [$type], ip = [$ip], domain = [$domain], port = [$port]")
    }

    /**
     * Neither token value is written to the log; only the callback name is.
     */
    override fun onRefreshAccessToken(refreshToken: String, accessToken: String) {
        Timber.d("onRefreshAccessToken(): ")
    }

    override fun onConnectionError() {
        Timber.d("onConnectionError(): ")
    }

    override fun onConnectionSuccess() {
        Timber.d("onConnectionSuccess(): ")
    }

    override fun onAuthError(error: String) {
        Timber.d("onAuthError(): error = $error")
    }

    override fun onStarted() {
        Timber.d("onStarted(): ")
    }
}
