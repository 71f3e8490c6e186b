/*
 * Exposes PermissionsManager's checks and settings requests to JavaScript, resolving one promise
 * per call. Checks resolve with a Boolean. Requests resolve with null as soon as the settings
 * screen is launched, not when the user decides, so JavaScript must run the check again
 * afterwards. currentActivity is the context, and when no activity is attached it is null.
 */
package com.module.permissions

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.valtavo.NativePermissionModuleSpec

@ReactModule(name = PermissionsModule.NAME)
class PermissionsModule(reactContext: ReactApplicationContext) :
    NativePermissionModuleSpec(reactContext) {

  override fun getName(): String = NAME

  override fun hasUsageStatsPermission(promise: Promise) {
    // With no current activity this resolves false.
    promise.resolve(PermissionsManager.hasUsageStatsPermission(currentActivity))
  }

  override fun requestUsageStatsPermission(promise: Promise) {
    PermissionsManager.requestUsageStatsPermission(currentActivity)
    promise.resolve(null)
  }

  override fun needManageOverlayPermission(promise: Promise) {
    // With no current activity this resolves false, meaning no overlay permission is needed.
    promise.resolve(PermissionsManager.needManageOverlayPermission(currentActivity))
  }

  override fun requestManageOverlayPermission(promise: Promise) {
    PermissionsManager.requestManageOverlayPermission(currentActivity)
    promise.resolve(null)
  }

  override fun hasIgnoreBatteryOptimizationPermission(promise: Promise) {
    promise.resolve(PermissionsManager.hasIgnoreBatteryOptimizationPermission(currentActivity))
  }

  override fun requestIgnoreBatteryOptimizationPermission(promise: Promise) {
    PermissionsManager.requestIgnoreBatteryOptimizationPermission(currentActivity)
    promise.resolve(null)
  }

  companion object {
    /**
     * JavaScript looks the module up by this name.
     */
    const val NAME: String = "PermissionsModule"
  }
}
