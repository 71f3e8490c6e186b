/*
 * Holds one route as an address and its prefix length.
 */
package com.renvovel.core.entity

data class VpnRoute(
    val ip: String,
    val prefix: Int,
)
