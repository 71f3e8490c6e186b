package com.module.vpn.entity

import com.module.vpn.VpnConnectionType
import kotlinx.serialization.Serializable

@Serializable
internal data class ProxyChangesEntity(
    val ip: String?,
    val domain: String,
    val port: Int,
    val connectionType: VpnConnectionType,
) {
    /**
     * Sets only the connection type; ip stays null, domain empty, port 0.
     */
    constructor(connectionType: VpnConnectionType) : this(
        ip = null,
        domain = "",
        port = 0,
        connectionType = connectionType
    )
}
