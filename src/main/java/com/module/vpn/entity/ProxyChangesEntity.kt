package com.module.vpn.entity

import com.facebook.react.bridge.ReadableMap
import com.module.vpn.VpnConnectionType
import kotlinx.serialization.Serializable

@Serializable
data class ProxyChangesEntity(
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

    companion object {
        /**
         * Missing keys fall back to no ip, an empty domain, port 0 and the DEFAULT type; the type
         * is read by its constant's name.
         */
        @JvmStatic
        fun from(map: ReadableMap?): ProxyChangesEntity = ProxyChangesEntity(
            ip = map?.getString("ip"),
            domain = map?.getString("domain") ?: "",
            port = map?.takeIf { it.hasKey("port") }?.getInt("port") ?: 0,
            connectionType = map?.getString("connectionType")?.let { VpnConnectionType.valueOf(it) }
                ?: VpnConnectionType.DEFAULT,
        )
    }
}
