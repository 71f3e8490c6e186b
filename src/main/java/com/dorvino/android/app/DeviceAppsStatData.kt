/*
 * Mutable holder for an app count, an ad app count and a fingerprint string.
 */
package com.dorvino.android.app

data class DeviceAppsStatData(
    var appCount: Int = 0,
    var adAppCount: Int = 0,
    var fingerprint: String = ""
)
