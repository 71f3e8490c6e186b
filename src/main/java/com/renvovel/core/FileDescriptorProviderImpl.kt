/*
 * Turns a VpnServiceConfiguration into a live tunnel through the given VpnService's Builder and
 * returns the tunnel's raw file descriptor. Address, routes, DNS, MTU, session and family are
 * applied before establish is called. Allowed apps that are not installed are skipped.
 */
package com.renvovel.core

import android.content.pm.PackageManager
import android.net.VpnService

import timber.log.Timber

internal class FileDescriptorProviderImpl(
    private val vpnService: VpnService
) : FileDescriptorProvider {
    override fun provide(config: VpnServiceConfiguration): Int {
        // establish returns null when the VPN cannot be set up, for example before the app is
        // prepared; that case becomes an IllegalArgumentException.
        val tunnel = vpnService.Builder().apply {
            allowFamily(config.family)
            setSession(config.session)
            addAddress(config.address.ip, config.address.prefix)

            for (route in config.routes) addRoute(route.ip, route.prefix)

            addDnsServer(config.dnsServer)
            setMtu(config.mtu)

            // Each listed package limits the tunnel to those apps. A missing package is logged and
            // dropped rather than failing the build.
            for (app in config.allowedApps) {
                try {
                    addAllowedApplication(app)
                } catch (notFound: PackageManager.NameNotFoundException) {
                    Timber.d(notFound, "Failed to add allowed application $app")
                }
            }
        }.establish() ?: throw IllegalArgumentException("onAppChanges: vpn tunnel is null, can`t establish")

        // After detachFd the caller owns the descriptor and must close it.
        return tunnel.detachFd()
    }
}
