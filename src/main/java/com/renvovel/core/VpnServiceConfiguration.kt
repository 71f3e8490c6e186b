/*
 * Tunnel settings with defaults for an IPv4 /32 local address, DNS server, MTU 1500 and AF_INET.
 * Apps, routes and session must always be supplied.
 */
package com.renvovel.core

import android.system.OsConstants

import com.renvovel.core.entity.VpnRoute

data class VpnServiceConfiguration(
    val allowedApps: List<String>,
    val address: VpnRoute = VpnRoute(
        ip = "10.2.3.1",
        prefix = 32
    ),
    val routes: Collection<VpnRoute>,
    val dnsServer: String = "1.1.1.1",
    val mtu: Int = 1500,
    val family: Int = OsConstants.AF_INET,
    val session: String
)
