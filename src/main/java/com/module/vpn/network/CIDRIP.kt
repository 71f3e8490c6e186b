package com.module.vpn.network

/**
 * An IPv4 block: the address with its host bits cleared, and the prefix length as networkMask.
 */
class CIDRIP(ip: String, len: Int) {
    val networkMask: Int = len

    val address: Long = ip.split(".").fold(0L) { acc, part -> (acc shl 8) or part.toLong() } and mask(len)

    /** The block's last address. */
    val lastAddress: Long
        get() = address or (mask(networkMask) xor 0xFFFFFFFFL)

    fun getIPv4Address(): String = toIPv4(address)

    fun contains(other: CIDRIP): Boolean = address <= other.address && other.lastAddress <= lastAddress

    fun overlaps(other: CIDRIP): Boolean = address <= other.lastAddress && other.address <= lastAddress

    /** The two halves of the block, one bit longer; a /32 has none. */
    fun split(): List<CIDRIP> {
        if (networkMask >= 32) return emptyList()
        val half = 1L shl (31 - networkMask)
        return listOf(address, address + half).map { CIDRIP(toIPv4(it), networkMask + 1) }
    }

    override fun toString(): String = "${getIPv4Address()}/$networkMask"

    private companion object {
        fun mask(len: Int): Long = if (len == 0) 0L else (0xFFFFFFFFL shl (32 - len)) and 0xFFFFFFFFL

        fun toIPv4(address: Long): String = (3 downTo 0).joinToString(".") { ((address shr (it * 8)) and 0xFF).toString() }
    }
}
