@file:JvmName("RenvoVelManagerKt")

package com.module.vpn.listener

import com.module.vpn.network.CIDRIP
import com.module.vpn.network.NetworkSpace
import com.renvovel.core.entity.VpnRoute

// Routes all traffic except private, carrier-grade NAT, loopback, link-local and multicast ranges.
fun initRoutes(): List<VpnRoute> {
    val networkSpace = NetworkSpace()

    networkSpace.addIP(CIDRIP("192.168.0.0", 16), false)
    networkSpace.addIP(CIDRIP("172.16.0.0", 12), false)
    networkSpace.addIP(CIDRIP("10.0.0.0", 8), false)
    networkSpace.addIP(CIDRIP("100.64.0.0", 10), false)
    networkSpace.addIP(CIDRIP("127.0.0.0", 8), false)
    networkSpace.addIP(CIDRIP("169.254.0.0", 16), false)
    networkSpace.addIP(CIDRIP("224.0.0.0", 4), false)
    networkSpace.addIP(CIDRIP("0.0.0.0", 0), true)

    // Only entries in positiveIPList become routes. Each one passes its IPv4 address string and
    // its networkMask.
    return networkSpace.positiveIPList.map {
        VpnRoute(it.getIPv4Address(), it.networkMask)
    }
}
