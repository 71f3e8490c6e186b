package com.module.vpn.network

/**
 * Included and excluded IPv4 blocks. positiveIPList covers exactly the included addresses that lie
 * outside every excluded block, as CIDR blocks.
 */
class NetworkSpace {
    private val included = mutableListOf<CIDRIP>()
    private val excluded = mutableListOf<CIDRIP>()

    fun addIP(ip: CIDRIP, include: Boolean) {
        (if (include) included else excluded).add(ip)
    }

    val positiveIPList: List<CIDRIP>
        get() = included.flatMap { cover(it) }

    private fun cover(block: CIDRIP): List<CIDRIP> = when {
        excluded.any { it.contains(block) } -> emptyList()
        excluded.none { it.overlaps(block) } -> listOf(block)
        else -> block.split().flatMap { cover(it) }
    }
}
