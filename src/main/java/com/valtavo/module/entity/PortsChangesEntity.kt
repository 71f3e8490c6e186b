/*
 * Holds a port list and a port-management method, built either from a React Native ReadableMap
 * through from() or from JSON.
 */
package com.valtavo.module.entity

import com.facebook.react.bridge.ReadableMap
import com.squareup.moshi.JsonClass
import com.valtavo.module.TypeMapper
import kotlin.jvm.JvmStatic

@JsonClass(generateAdapter = true)
data class PortsChangesEntity(
    val ports: List<Int>,
    val portManagementMethod: String
) {

    companion object {
        @JvmStatic
        fun from(map: ReadableMap?): PortsChangesEntity {
            // When map is null, ports becomes an empty list and portManagementMethod an empty
            // string.
            return PortsChangesEntity(
                ports = TypeMapper.toListOfIntegers(map?.getArray("ports")) ?: emptyList(),
                portManagementMethod = map?.getString("portManagementMethod") ?: ""
            )
        }
    }

}
