/*
 * Forwards native events to React Native's JavaScript device-event emitter, running every send and
 * every context swap on the main looper through one Handler. Both attachReactContext and sendEvent
 * post to the same main-thread queue, so a context swap and the events after it run in the order
 * they were posted. An event sent while no React instance is active is logged and dropped, not
 * queued.
 */
package com.valtavo.channel

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import timber.log.Timber

class EventChannel(reactContext: ReactContext) : ReactEventEmitter {
    private var reactContext: ReactContext = reactContext

    private val handler = Handler(Looper.getMainLooper())

    fun attachReactContext(reactContext: ReactContext) {
        handler.post { this.reactContext = reactContext }
    }

    override fun sendEvent(event: ReactEvent) {
        Timber.d("sendEvent(): event = [$event]")
        handler.post { emit(event) }
    }

    private fun emit(event: ReactEvent): Boolean {
        val canEmit = reactContext.hasActiveReactInstance()
        Timber.d("emit(): event = [$event], canEmit = $canEmit")
        if (!canEmit) {
            Timber.w("Can't emit event: $event")

            return false
        }
        try {
            Timber.d("emit(): try to send event from native: ${event.name} ${event.params}")
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(event.name, event.params)
            return true
        } catch (e: Exception) {
            Timber.wtf(e, "Error sending VpnEvent name: ${event.name} params: ${event.params}")
            return false
        }
    }
}
