/*
 * Carries a start request that combines the app, ACL, proxy and open-port change sets with
 * blacklisted package IDs and protocol flags.
 */
package com.valtavo.module.entity

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StartRequestEntity(
    val appChangesEntity: AppChangesEntity,
    val aclChangesEntity: AclChangesEntity,
    val proxyChangesEntity: ProxyChangesEntity,
    val blacklistPackageIds: List<String>,
    val isDnsProxingEnabled: Boolean,
    val openPortsEntity: PortsChangesEntity,
    @Json(name = "proxyUdp")
    val isProxyUdp: Boolean,
    @Json(name = "proxyIcmp")
    val isProxyIcmp: Boolean
)
