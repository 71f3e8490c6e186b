/*
 * Turns each core VPN callback into a named event sent through EventEmitter. Restricted-port and
 * token callbacks carry a map payload converted with toWritableMap; the other callbacks emit the
 * event name alone.
 */
package com.module.vpn.listener

import com.module.events.EventEmitter
import com.module.utils.toWritableMap
import com.renvovel.core.RenvoVelListener

class RenvoVelEventListenerEmitter : RenvoVelListener {
    override fun onStopped() {
        EventEmitter.emit("onStopped")
    }

    override fun onRestrictedPort(type: Int, ip: String, domain: String, port: Int) {
        EventEmitter.emit("onRestrictedPort", mapOf("type" to type, "ip" to ip, "domain" to domain, "port" to port).toWritableMap())
    }

    override fun onRefreshAccessToken(refreshToken: String, accessToken: String) {
        // Only the access token is forwarded, under the key "token", and the event is named
        // onAccessToken rather than after the callback; the refresh token is not included.
        EventEmitter.emit("onAccessToken", mapOf("token" to accessToken).toWritableMap())
    }

    override fun onConnectionError() {
        EventEmitter.emit("onConnectionError")
    }

    override fun onConnectionSuccess() {
        EventEmitter.emit("onConnectionSuccess")
    }

    override fun onAuthError(error: String) {
        EventEmitter.emit("onAuthError")
    }

    override fun onStarted() {
        EventEmitter.emit("onStarted")
    }
}
