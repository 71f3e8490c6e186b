package com.module.vpn

import kotlinx.serialization.Serializable

/**
 * JS passes the constant's name; the core takes its order.
 */
@Serializable
enum class VpnConnectionType(val order: Int) {
    DEFAULT(0),
}
