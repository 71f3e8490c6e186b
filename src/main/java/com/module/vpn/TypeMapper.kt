/*
 * Converts React Native arrays to Kotlin lists; a null array gives null, and null strings are
 * dropped.
 */
package com.module.vpn

import com.facebook.react.bridge.ReadableArray

object TypeMapper {
    fun toListOfIntegers(array: ReadableArray?): List<Int>? =
        array?.let { (0 until it.size()).map { index -> it.getInt(index) } }

    fun toListOfStrings(array: ReadableArray?): List<String>? =
        array?.let { (0 until it.size()).mapNotNull { index -> it.getString(index) } }
}
