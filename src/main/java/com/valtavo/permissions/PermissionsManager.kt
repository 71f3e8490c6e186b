/*
 * Checks and requests three Android special access grants: usage stats, drawing over other apps,
 * and exemption from battery optimization. Each grant pairs a has/need query with a request call.
 * Queries read the grant state directly from system services and return a Boolean. Requests only
 * open the matching system settings screen, so the grant, if any, arrives later and must be
 * queried again. Every request goes through requestPermission, which builds a package-scoped
 * intent, falls back to the generic screen, and logs any launch failure instead of throwing.
 */
package com.valtavo.permissions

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
     * This is the negated overlay check, so below M or with a null context it reports true.
     */
    fun hasShowAdPermissions(context: Context): Boolean = !needManageOverlayPermission(context)

    /**
     * Returns true below M and false for a null context; otherwise reads the app-op mode for this
     * app's own uid and package.
     */
    fun hasUsageStatsPermission(context: Context?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        if (context == null) return false
        return try {
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // From Q on, unsafeCheckOpNoThrow replaces checkOpNoThrow; both return the mode
            // without throwing when access is denied.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOpsManager.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid,
                    applicationInfo.packageName
                )
            } else {
                appOpsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid,
                    applicationInfo.packageName
                )
            }
            // MODE_DEFAULT defers to the ordinary permission, so the PACKAGE_USAGE_STATS grant
            // decides; any other mode counts only if it is MODE_ALLOWED, so MODE_IGNORED gives
            // false.
            return if (mode == AppOpsManager.MODE_DEFAULT) {
                context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
            } else mode == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            // A failed lookup is logged and reported as granted.
            Timber.e(e, "Failed to check usage stats permission")
            true
        }
    }

    fun requestUsageStatsPermission(context: Context?) {
        if (context != null) requestPermission(context, Settings.ACTION_USAGE_ACCESS_SETTINGS)
    }

    fun needManageOverlayPermission(context: Context?): Boolean {
        // Below M, or without a context, this never reports that the permission is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        if (context == null) return false
        return !Settings.canDrawOverlays(context)
    }

    fun requestManageOverlayPermission(context: Context?) {
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermission(
            context,
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION
        )
    }

    /**
     * Returns true below M and false for a null context; otherwise asks PowerManager whether this
     * package is exempt.
     */
    fun hasIgnoreBatteryOptimizationPermission(context: Context?): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) true
        else if (context == null) false
        else (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

    fun requestIgnoreBatteryOptimizationPermission(context: Context?) {
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermission(
            context,
            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
        )
    }

    /**
     * Catches any exception from building or launching the intent, such as
     * ActivityNotFoundException when even the generic action has no handler, so callers never see
     * a failure.
     */
    private fun requestPermission(context: Context, action: String) {
        try {
            requestPermissionImpl(context, action)
        } catch (e: Exception) {
            Timber.e(e, "Failed to request permission for action $action")
        }
    }

    private fun requestPermissionImpl(context: Context, action: String) {
        val packageUri = getPackageUri(context)
        // NEW_TASK lets the settings screen start from a non-activity context; CLEAR_TASK clears
        // any existing task for that screen before it starts.
        val specificIntent = Intent(action, packageUri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // Fall back to the generic settings screen when no activity handles the package-specific one
        val intent = if (findIntentActivity(context, specificIntent)) specificIntent else Intent(action)
        context.startActivity(intent)
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities an implicit startActivity can resolve, so
     * true means the package-specific intent can launch.
     */
    private fun findIntentActivity(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .isNotEmpty()

    private fun getPackageUri(context: Context): Uri =
        Uri.fromParts("package", context.packageName, null)
}
