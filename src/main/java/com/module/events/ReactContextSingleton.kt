/*
 * Holds the shared React context that EventEmitter reads; each initialize call replaces it.
 */
package com.module.events

import com.facebook.react.bridge.ReactApplicationContext

object ReactContextSingleton {
    var reactContext: ReactApplicationContext? = null
        private set

    fun initialize(reactContext: ReactApplicationContext) {
        this.reactContext = reactContext
    }
}
