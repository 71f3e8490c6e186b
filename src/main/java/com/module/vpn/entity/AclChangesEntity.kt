/*
 * Reads two raw ACL JSON strings from a React Native map into a serializable entity; a null map
 * gives both fields null.
 */
package com.module.vpn.entity

import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.Serializable

@Serializable
data class AclChangesEntity(
    val subscriptionAclJsonRaw: String?,
    val adblockAclJsonRaw: String?,
) {
    companion object {
        @JvmStatic
        fun from(map: ReadableMap?): AclChangesEntity =
            AclChangesEntity(map?.getString("subscriptionAclJsonRaw"), map?.getString("adblockAclJsonRaw"))
    }
}
