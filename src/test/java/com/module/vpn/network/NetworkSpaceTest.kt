/*
 * Checks that the tunnel's routes cover every IPv4 address outside seven ranges exactly once, and
 * how NetworkSpace keeps or drops included blocks.
 */
package com.module.vpn.network

import com.module.vpn.listener.initRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkSpaceTest {
    private val excluded = listOf(
        CIDRIP("192.168.0.0", 16), CIDRIP("172.16.0.0", 12), CIDRIP("10.0.0.0", 8), CIDRIP("100.64.0.0", 10),
        CIDRIP("127.0.0.0", 8), CIDRIP("169.254.0.0", 16), CIDRIP("224.0.0.0", 4),
    )

    /**
     * Addresses in a block: a /24 gives 1 shl 8 = 256; Long because /0 would give 2^32.
     */
    private fun size(block: CIDRIP) = 1L shl (32 - block.networkMask)

    @Test
    fun routesCoverEveryAddressOutsideTheSevenRangesAndNoneInside() {
        val routes = initRoutes().map { CIDRIP(it.ip, it.prefix) }.sortedBy { it.address }

        routes.zipWithNext().forEach { (a, b) -> assertTrue("$a overlaps $b", a.lastAddress < b.address) }
        routes.forEach { route -> assertTrue("$route is private", excluded.none { it.overlaps(route) }) }
        // With no overlaps and no address in the ranges, equal counts leave no outside address
        // uncovered.
        assertEquals((1L shl 32) - excluded.sumOf { size(it) }, routes.sumOf { size(it) })
    }

    @Test
    fun includedBlocksAreKeptWholeOrDroppedByTheExclusions() {
        val space = NetworkSpace()
        space.addIP(CIDRIP("10.0.0.0", 8), false)
        space.addIP(CIDRIP("10.1.0.0", 16), true)
        space.addIP(CIDRIP("8.8.8.0", 24), true)
        space.addIP(CIDRIP("192.168.1.77", 24), true)

        assertEquals(listOf("8.8.8.0/24", "192.168.1.0/24"), space.positiveIPList.map { it.toString() })
    }
}
