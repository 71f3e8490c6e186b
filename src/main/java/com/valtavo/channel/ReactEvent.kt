/*
 * Pairs a JavaScript event name with optional parameters, which default to null.
 */
package com.valtavo.channel

import com.facebook.react.bridge.ReadableMap

data class ReactEvent(val name: String, val params: ReadableMap? = null)
