/*
 * Builds an InfoResponseData snapshot by combining the package config, the two preference stores,
 * permission checks and app statistics from DeviceAppsStatDataProvider. Every call to provide
 * reads all sources afresh. A failure in the app statistics or in the installer lookup does not
 * stop the snapshot, because each one falls back to a default value.
 */
package com.valtavo.app

import android.content.Context
import com.valtavo.PackageConfig
import com.valtavo.permissions.PermissionsManager
import com.valtavo.storage.LocalStorage
import com.valtavo.storage.VpnPreferencesStorage
import java.security.NoSuchAlgorithmException
import timber.log.Timber

class InfoResponseDataProvider @Throws(NoSuchAlgorithmException::class) constructor(
       private val context: Context,
       private val storage: VpnPreferencesStorage,
  private val localStorage: LocalStorage,
            private val config: PackageConfig
) {

  private val deviceAppsStatDataProvider = DeviceAppsStatDataProvider(context)

  fun provide(): InfoResponseData {
    // Any exception from the stats provider falls back to DeviceAppsStatData's no-argument
    // defaults, so the snapshot is still produced.
    val deviceAppsStatData: DeviceAppsStatData = try {
      deviceAppsStatDataProvider.provide()
    } catch (e: Exception) {
      DeviceAppsStatData()
    }
    return InfoResponseData(
        version = config.versionName,
        tariff = storage.tariffId,
        timer = storage.appTimer,
        vpnConnected = localStorage.vpnConnected,
        statsPermission = PermissionsManager.hasUsageStatsPermission(context),
        overlayPermission = !PermissionsManager.needManageOverlayPermission(context),
        appStarted = localStorage.mainActivityOpened,
        serviceStarted = localStorage.serviceActive,
        serviceTimer = localStorage.serviceUptime,
        serviceStartup = storage.isOnSystemStartup,
        appCounter = deviceAppsStatData.appCount,
        activeCounter = deviceAppsStatData.adAppCount,
        fingerprint = deviceAppsStatData.fingerprint,
        installer = getInstallerPackageName(context)
    )
  }

  /**
   * Returns an empty string when no installer is recorded or the lookup throws, so the field is
   * never null.
   */
  private fun getInstallerPackageName(context: Context): String {
    return try {
      context.packageManager.getInstallerPackageName(config.applicationId) ?: ""
    } catch (e: Exception) {
      Timber.e(e)
      ""
    }
  }
}
