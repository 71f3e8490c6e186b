package com.module.vpn.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys follow the property names, except the two flags, which are keyed proxyUdp and
 * proxyIcmp.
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
)
