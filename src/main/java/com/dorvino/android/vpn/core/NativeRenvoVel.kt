/*
 * Binds the RenvoVel core interface to native code: loading the class runs the companion
 * initializer, which loads the "renvovel" library through SoLoader, and every auth and VPN call is
 * then forwarded over JNI. None of the external methods return a value.
 */
package com.dorvino.android.vpn.core

import android.content.res.AssetManager
import com.facebook.soloader.SoLoader
import com.renvovel.core.BaseRenvoVelListener
import com.renvovel.core.RenvoVel

/**
 * Kotlin wrapper whose external methods are implemented in the native "renvovel" library and bound
 * to it through JNI.
 */
class NativeRenvoVel: BaseRenvoVelListener(), RenvoVel {
    companion object {
        /**
         * Becomes true only after loadLibrary returns without throwing.
         */
        private var initialized = false

        /**
         * Runs once, when the class is first loaded, so the library is in place before any
         * external method can be called.
         */
        init {
            SoLoader.loadLibrary("renvovel")
            initialized = true
        }
    }

    override fun isInitialized(): Boolean = initialized

    external override fun coreAuthInit(
        apiVersion: String,
        destination: String,
        userAgent: String,
        assetManager: AssetManager,
    )

    external override fun coreAuthGetToken(credentials: String)

    external override fun coreAuthStop()

    external override fun coreVpnInit(
        logLevel: Int,
        dnsProxing: Boolean,
        udpProxing: Boolean,
        icmpProxing: Boolean,
    )

    external override fun coreVpnDone()

    external override fun coreVpnSetDefaultType(connectionType: Int)

    external override fun coreVpnSetVPNNode(host: String, port: Int)

    /**
     * fd is a raw file descriptor handed to native code as an int.
     */
    external override fun coreVpnStart(fd: Int)

    external override fun coreVpnStop()

    /**
     * acl may be null.
     */
    external override fun coreVpnSetVPNAcl(acl: String?, isAppend: Boolean)

    external override fun coreVpnSetPorts(ports: List<Int>, type: String)
}
