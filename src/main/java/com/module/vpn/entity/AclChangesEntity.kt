package com.module.vpn.entity

import kotlinx.serialization.Serializable

/**
 * Both fields hold raw ACL JSON as strings; either may be null.
 */
@Serializable
data class AclChangesEntity(
    val subscriptionAclJsonRaw: String?,
    val adblockAclJsonRaw: String?,
)
