/*
 * Converts a string-keyed Kotlin map into a React Native WritableMap.
 */
package com.module.utils

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

fun <V> Map<String, V>.toWritableMap(): WritableMap {
  return Arguments.makeNativeMap(this)
}
