/*
 * Checks and requests three special Android permissions: usage-stats access, drawing over other
 * apps, and exemption from battery optimizations. Each check reads a system service synchronously
 * and keeps no state. Each request sends the user to a system settings screen through
 * requestPermission. That screen is aimed at this app with a "package:" URI, and the plain screen
 * for the action is used when nothing handles the app-specific one. Any exception while opening it
 * is logged and swallowed.
 */
package com.module.permissions

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import timber.log.Timber

object PermissionsManager {
  /**
   * Ad display here depends only on the overlay permission, so it is the inverse of
   * needManageOverlayPermission.
   */
  fun hasShowAdPermissions(context: Context): Boolean = !needManageOverlayPermission(context)

  /**
   * Usage access is an app-op, not a runtime permission, so the op mode is read for this app's uid
   * and package name. A null context gives false.
   */
  fun hasUsageStatsPermission(context: Context?): Boolean {
    if (context == null) return false

    try {
      val applicationInfo =
          context.packageManager.getApplicationInfo(context.packageName, 0)
      val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
      val mode: Int =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOpsManager.unsafeCheckOpNoThrow(
                "android:get_usage_stats",
                applicationInfo.uid,
                applicationInfo.packageName
            )
          } else {
            appOpsManager.checkOpNoThrow(
                "android:get_usage_stats",
                applicationInfo.uid,
                applicationInfo.packageName
            )
          }
      // MODE_DEFAULT means the op was never set explicitly, so the manifest permission decides.
      // Any other mode counts as granted only when it is MODE_ALLOWED, so MODE_IGNORED and
      // MODE_ERRORED give false.
      return if (mode == AppOpsManager.MODE_DEFAULT) {
        context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) ==
            PackageManager.PERMISSION_GRANTED
      } else {
        mode == AppOpsManager.MODE_ALLOWED
      }
    } catch (e: Exception) {
      Timber.e(e, "Failed to check usage stats permission")
    }
    return true
  }

  fun requestUsageStatsPermission(context: Context?) {
    if (context == null) return
    requestPermission(context, Settings.ACTION_USAGE_ACCESS_SETTINGS)
  }

  fun needManageOverlayPermission(context: Context?): Boolean {
    // Below Android 6 this always reports that no overlay permission is needed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
    if (context == null) return false
    // canDrawOverlays returning true means the permission is already held, so nothing is needed
    // and this returns false.
    return !Settings.canDrawOverlays(context)
  }

  fun requestManageOverlayPermission(context: Context?) {
    if (context == null) return
    requestPermission(context, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
  }

  fun hasIgnoreBatteryOptimizationPermission(context: Context?): Boolean {
    if (context == null) return false
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isIgnoringBatteryOptimizations(context.packageName)
  }

  fun requestIgnoreBatteryOptimizationPermission(context: Context?) {
    if (context == null) return
    requestPermission(context, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
  }

  /**
   * Exceptions are logged rather than thrown, so callers get no signal that the settings screen
   * failed to open.
   */
  private fun requestPermission(context: Context, action: String) {
    try {
      requestPermissionImpl(context, action)
    } catch (e: Exception) {
      Timber.e(e, "Failed to request permission for action $action")
    }
  }

  private fun requestPermissionImpl(context: Context, action: String) {
    // The "package:" data lets the settings screen open on this app's own entry where it supports
    // that.
    val intent =
        Intent(action, getPackageUri(context)).apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

    // Fall back to the generic settings screen when nothing handles the package-specific one
    context.startActivity(if (findIntentActivity(context, intent)) intent else Intent(action))
  }

  /**
   * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the ones
   * startActivity can resolve for an implicit intent.
   */
  private fun findIntentActivity(context: Context, intent: Intent): Boolean {
    return context.packageManager
        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        .isNotEmpty()
  }

  /**
   * For example, a package "com.example.app" gives the URI "package:com.example.app".
   */
  private fun getPackageUri(context: Context): Uri {
    return Uri.fromParts("package", context.packageName, null)
  }
}
