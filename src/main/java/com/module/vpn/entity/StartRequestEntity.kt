/*
 * Builds a serializable start request from a React Native bridge map, passing each nested map to
 * that entity's own from and reading the package list and boolean flags directly.
 */
package com.module.vpn.entity

import com.facebook.react.bridge.ReadableMap
import com.module.vpn.TypeMapper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two SerialName annotations make the serialized keys proxyUdp and proxyIcmp, the same keys
 * from reads from the bridge map.
 */
@Serializable
data class StartRequestEntity(
    val appChangesEntity: AppChangesEntity,
    val aclChangesEntity: AclChangesEntity,
    val proxyChangesEntity: ProxyChangesEntity,
    val blacklistPackageIds: List<String>,
    val isDnsProxingEnabled: Boolean,
    val openPortsEntity: PortsChangesEntity,
    @SerialName("proxyUdp") val isProxyUdp: Boolean,
    @SerialName("proxyIcmp") val isProxyIcmp: Boolean,
) {
    companion object {
        /**
         * Reads the keys of the serialized form; a missing part or flag is empty or false.
         */
        @JvmStatic
        fun from(map: ReadableMap?): StartRequestEntity {
            // Checking hasKey before getBoolean means an absent key, or a null map, gives false.
            fun flag(key: String) = map?.takeIf { it.hasKey(key) }?.getBoolean(key) ?: false

            return StartRequestEntity(
                appChangesEntity = AppChangesEntity.from(map?.getMap("appChangesEntity")),
                aclChangesEntity = AclChangesEntity.from(map?.getMap("aclChangesEntity")),
                proxyChangesEntity = ProxyChangesEntity.from(map?.getMap("proxyChangesEntity")),
                blacklistPackageIds = TypeMapper.toListOfStrings(map?.getArray("blacklistPackageIds")) ?: listOf(),
                isDnsProxingEnabled = flag("isDnsProxingEnabled"),
                openPortsEntity = PortsChangesEntity.from(map?.getMap("openPortsEntity")),
                isProxyUdp = flag("proxyUdp"),
                isProxyIcmp = flag("proxyIcmp"),
            )
        }
    }
}
