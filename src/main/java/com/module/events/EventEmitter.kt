/*
 * Sends named events with optional params to JavaScript through the React device event emitter,
 * using the context stored by ReactContextSingleton.initialize; without an active instance, events
 * are only logged.
 */
package com.module.events

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import timber.log.Timber

object EventEmitter {
    private val reactContext: ReactApplicationContext?
        get() = ReactContextSingleton.reactContext

    fun emit(eventName: String, params: Any? = null) {
        val reactContext = reactContext
        Timber.tag("EventEmitter").d("React instance active: ${reactContext?.hasActiveReactInstance()}")

        // A null context also compares false here, so it reaches the warning too.
        if (reactContext?.hasActiveReactInstance() == true) {
            val emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            emitter?.emit(eventName, params)
        } else {
            Timber.tag("EventEmitter").w("ReactContext not initialized yet")
        }
    }
}
