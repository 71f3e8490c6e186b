/*
 * Builds a serializable port list and port management method from a React Native map, never
 * leaving either field null.
 */
package com.module.vpn.entity

import com.facebook.react.bridge.ReadableMap
import com.module.vpn.TypeMapper
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmStatic

@Serializable
data class PortsChangesEntity(
    val ports: List<Int>,
    val portManagementMethod: String
) {
    companion object {
        @JvmStatic
        fun from(map: ReadableMap?): PortsChangesEntity {
            // A null map or a null conversion result becomes an empty list, not an error.
            val ports = TypeMapper.toListOfIntegers(map?.getArray("ports")) ?: listOf()
            // A missing method or map becomes the empty string.
            val portManagementMethod = map?.getString("portManagementMethod") ?: ""

            return PortsChangesEntity(ports, portManagementMethod)
        }
    }
}
