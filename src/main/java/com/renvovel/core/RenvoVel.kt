/*
 * Declares the calls into the VPN core: auth setup, token requests and stop, tunnel setup and
 * teardown, node, ACL and port settings, and listener registration.
 */
package com.renvovel.core

import android.content.res.AssetManager

/**
 * The VPN core: its auth and tunnel calls, and the listeners it reports to.
 */
interface RenvoVel {
    fun isInitialized(): Boolean

    fun coreAuthInit(
        apiVersion: String,
        destination: String,
        userAgent: String,
        assetManager: AssetManager,
    )

    fun coreAuthGetToken(credentials: String)

    fun coreAuthStop()

    fun coreVpnInit(
        logLevel: Int,
        dnsProxing: Boolean,
        udpProxing: Boolean,
        icmpProxing: Boolean,
    )

    fun coreVpnDone()

    fun coreVpnSetDefaultType(connectionType: Int)

    fun coreVpnSetVPNNode(host: String, port: Int)

    /**
     * fd is the descriptor of an opened tunnel, such as FileDescriptorProvider.provide returns.
     */
    fun coreVpnStart(fd: Int)

    fun coreVpnStop()

    fun coreVpnSetVPNAcl(acl: String?, isAppend: Boolean)

    fun coreVpnSetPorts(ports: List<Int>, type: String)

    fun addListener(listener: RenvoVelListener)

    fun removeListener(listener: RenvoVelListener)
}
