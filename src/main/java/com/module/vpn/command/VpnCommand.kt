/*
 * Defines the commands sent to VpnServer: each one names itself with a Name constant and, through
 * createIntent, becomes an Intent aimed at VpnServer whose action is that constant's name. Calling
 * execute hands the command to VpnServer.start. Commands with a payload write it to
 * VpnPreferencesStorage first and only then call the base execute, so the value is already stored
 * when the server is started. StartVpn adds a step before that: it suspends until the user grants
 * or refuses VPN permission.
 */
package com.module.vpn.command

import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.ReactContext
import com.module.vpn.VpnPermissionRequestHandler
import com.module.vpn.VpnServer
import com.module.vpn.entity.AclChangesEntity
import com.module.vpn.entity.AppChangesEntity
import com.module.vpn.entity.PortsChangesEntity
import com.module.vpn.entity.ProxyChangesEntity
import com.module.vpn.entity.StartRequestEntity
import com.module.vpn.storage.VpnPreferencesStorage
import com.renvovel.core.entity.PermissionDeniedException
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * The private constructor means only the classes nested here can extend VpnCommand, so Name and
 * the subclasses stay in step.
 */
abstract class VpnCommand private constructor(
    protected open val context: Context,
    val name: Name,
) {

    open fun createIntent(
        context: Context
    ): Intent {
        return Intent(context, VpnServer::class.java).apply {
            // The action is the constant's name as a string, so Name.PORTS_CHANGES gives the
            // action "PORTS_CHANGES".
            action = name.name
        }
    }

    open suspend fun execute() {
        VpnServer.start(context, this)
    }

    enum class Name {
        RUN,
        START_VPN,
        STOP,
        REQUEST_ACCESS_TOKEN,
        SEND_STATE,
        APP_CHANGES,
        PROXY_CHANGES,
        ACL_CHANGES,
        PORTS_CHANGES,
        STOP_SERVICE,
        UNKNOWN
    }

    /**
     * Run and ByName carry no payload, so the base createIntent and execute are used unchanged.
     */
    class Run(context: Context) : VpnCommand(context, Name.RUN)

    class StartVpn(
        override val context: ReactContext,
        private val storage: VpnPreferencesStorage,
        internal val request: StartRequestEntity
    ) : VpnCommand(
        context,
        Name.START_VPN
    ) {

        // Suspends until the VPN permission is granted (returns the request) or denied (throws).
        private suspend fun withPermissions(): StartRequestEntity = suspendCoroutine { cont ->
            VpnPermissionRequestHandler.request(
                context,
                {
                    // A continuation may be resumed only once, and a second resume throws
                    // IllegalStateException; catching it here means a repeated callback is logged
                    // rather than crashing.
                    try {
                        cont.resume(request)
                    } catch (e: Exception) {
                        Timber.w(e, "Request permission: resume error")
                    }
                },
                {
                    // cancelled
                    try {
                        // Resuming with PermissionDeniedException makes withPermissions throw
                        // inside execute, so a refused permission neither stores the request nor
                        // starts the server.
                        cont.resumeWithException(PermissionDeniedException())
                    } catch (e: Exception) {
                        Timber.w(e, "Request permission: reject error")
                    }
                }
            )
        }

        override suspend fun execute() {
            // The assignment waits for withPermissions to return, so the stored request is always
            // one whose permission was granted.
            storage.startRequestEntity = withPermissions()
            super.execute()
        }
    }

    /**
     * ByName takes any Name, including STOP or SEND_STATE, for commands that need no extras.
     */
    class ByName(
        context: Context,
        name: Name
    ) : VpnCommand(context, name)

    class RequestAccessToken(
        context: Context,
        private val apiVersion: String,
        private val destination: String,
        private val userAgent: String,
        private val credentials: String,
    ) : VpnCommand(
        context,
        Name.REQUEST_ACCESS_TOKEN
    ) {
        /**
         * The four strings go in as Intent extras under these exact keys, which the receiving side
         * has to read with the same keys.
         */
        override fun createIntent(context: Context): Intent {
            return super.createIntent(context).apply {
                putExtra("apiVersion", apiVersion)
                putExtra("destination", destination)
                putExtra("userAgent", userAgent)
                putExtra("credentials", credentials)
            }
        }
    }

    class AppChanges(
        context: Context,
        private val storage: VpnPreferencesStorage,
        private val entity: AppChangesEntity
    ) : VpnCommand(
        context, Name.APP_CHANGES
    ) {

        override suspend fun execute() {
            // The entity is stored before super.execute, so it is in storage by the time
            // VpnServer.start runs.
            storage.appChangesEntity = entity
            super.execute()
        }
    }


    class ProxyChanges(
        context: Context,
        private val storage: VpnPreferencesStorage,
        private val proxyChangesEntity: ProxyChangesEntity
    ) : VpnCommand(
        context,
        Name.PROXY_CHANGES
    ) {

        override suspend fun execute() {
            // The same order applies here: store the proxy changes, then start.
            storage.proxyChangesEntity = proxyChangesEntity
            super.execute()
        }
    }


    class AclChanges(
        context: Context,
        private val storage: VpnPreferencesStorage,
        private val aclChangesEntity: AclChangesEntity
    ) : VpnCommand(
        context,
        Name.ACL_CHANGES
    ) {

        override suspend fun execute() {
            // The ACL changes are stored before the base execute dispatches the command.
            storage.aclChangesEntity = aclChangesEntity
            super.execute()
        }
    }

    class PortsChanges(
        context: Context,
        private val storage: VpnPreferencesStorage,
        private val entity: PortsChangesEntity
    ) : VpnCommand(
        context,
        Name.PORTS_CHANGES
    ) {

        override suspend fun execute() {
            // The port changes are stored first, in the same order as the other payload commands.
            storage.portsChangesEntity = entity
            super.execute()
        }
    }

}
