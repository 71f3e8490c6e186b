package com.module

/**
 * Configuration class that holds the resource IDs used by the package's components.
 *
 * @property notificationRes Resource ID for notifications
 * @property colorResId Resource ID for colors used in UI components
 * @property vpnNotificationTitleRes Resource ID for VPN notification titles
 */
data class PackageConfig(
    val notificationRes: Int,
    val colorResId: Int,
    val vpnNotificationTitleRes: Int,
)
