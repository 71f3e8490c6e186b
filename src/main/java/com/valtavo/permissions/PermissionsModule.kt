/*
 * Exposes PermissionsManager to JavaScript under the name "PermissionsModule". Each method passes
 * the current activity as the context and resolves its promise with the result.
 */
package com.valtavo.permissions

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PermissionsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "PermissionsModule"

    @ReactMethod
    fun hasUsageStatsPermission(promise: Promise) {
        // currentActivity is null when no activity is attached; on M and later this then resolves
        // false.
        promise.resolve(PermissionsManager.hasUsageStatsPermission(currentActivity))
    }

    @ReactMethod
    fun requestUsageStatsPermission(promise: Promise) {
        // Resolves right after opening settings, before the user decides, so the caller must query
        // again to learn the outcome.
        PermissionsManager.requestUsageStatsPermission(currentActivity)
        promise.resolve(null)
    }

    @ReactMethod
    fun needManageOverlayPermission(promise: Promise) {
        promise.resolve(PermissionsManager.needManageOverlayPermission(currentActivity))
    }

    @ReactMethod
    fun requestManageOverlayPermission(promise: Promise) {
        PermissionsManager.requestManageOverlayPermission(currentActivity)
        promise.resolve(null)
    }

    @ReactMethod
    fun hasIgnoreBatteryOptimizationPermission(promise: Promise) {
        promise.resolve(PermissionsManager.hasIgnoreBatteryOptimizationPermission(currentActivity))
    }

    @ReactMethod
    fun requestIgnoreBatteryOptimizationPermission(promise: Promise) {
        PermissionsManager.requestIgnoreBatteryOptimizationPermission(currentActivity)
        promise.resolve(null)
    }

    /**
     * Empty because the module emits no events; these only accept the listener bookkeeping calls.
     */
    @ReactMethod
    fun addListener(eventName: String?) {
    }

    @ReactMethod
    fun removeListeners(count: Int?) {
    }
}
