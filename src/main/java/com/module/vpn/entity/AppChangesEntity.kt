/*
 * Copies the app whitelist out of a React Native map into a serializable entity, using an empty
 * list whenever the conversion yields null.
 */
package com.module.vpn.entity

import com.facebook.react.bridge.ReadableMap
import com.module.vpn.TypeMapper
import kotlinx.serialization.Serializable

@Serializable
data class AppChangesEntity(
    val appsWhitelist: List<String>,
) {
    companion object {
        /**
         * A null map makes getArray null, so the empty-list fallback applies.
         */
        @JvmStatic
        fun from(map: ReadableMap?): AppChangesEntity =
            AppChangesEntity(TypeMapper.toListOfStrings(map?.getArray("appsWhitelist")) ?: listOf())
    }
}
