/*
 * Suspends the caller until the core reports that the VPN has stopped. It registers a one-shot
 * listener before requesting the stop, so the listener is already in place when the stop event
 * arrives.
 */
package com.module.vpn.listener

import com.renvovel.core.RenvoVel
import com.renvovel.core.RenvoVelListener
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class VpnRestartAction(
    private val renvoVel: RenvoVel,
) {

    suspend fun execute() {
        return suspendCoroutine { continuation ->
            renvoVel.addListener(object : RenvoVelListener {
                private var stopped = false

                override fun onStopped() {
                    // Resuming a continuation twice throws, so any later onStopped callbacks are
                    // ignored.
                    if (stopped) return
                    stopped = true
                    continuation.resume(Unit)
                    renvoVel.removeListener(this)
                }
            })
            renvoVel.coreVpnStop()
        }
    }
}
