/*
 * Drives the RenvoVel core and tracks a state and an error, pushing both to onStateChanges
 * whenever either is assigned. The core reports back through stateListener, which is registered
 * after any extra listeners and turns callbacks into state and error changes. start moves the
 * state to StartInProgress, initialises the core, applies ACL, proxy and port settings, then
 * obtains a file descriptor and starts the tunnel. stop and restart are gated by flags on the
 * current state. Auth and restart work runs in a main-thread coroutine scope.
 */
package com.module.vpn.listener

import android.content.res.AssetManager
import com.module.vpn.LogLevel
import com.module.vpn.entity.AclChangesEntity
import com.module.vpn.entity.PortsChangesEntity
import com.module.vpn.entity.ProxyChangesEntity
import com.module.vpn.entity.StartRequestEntity
import com.module.vpn.storage.LocalStorage
import com.module.vpn.storage.VpnPreferencesStorage
import com.renvovel.core.FileDescriptorProvider
import com.renvovel.core.RenvoVel
import com.renvovel.core.RenvoVelListener
import com.renvovel.core.VpnServiceConfiguration
import com.renvovel.core.entity.RenvoVelError
import com.renvovel.core.entity.RenvoVelState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import timber.log.Timber

class RenvoVelManager(
    private val renvoVel: RenvoVel,
    private val fileDescriptorProvider: FileDescriptorProvider,
    private val storage: VpnPreferencesStorage,
    private val localStorage: LocalStorage,
    private val onStateChanges: (RenvoVelState, RenvoVelError?) -> Unit,
    listeners: List<RenvoVelListener> = emptyList()
) {

    /**
     * Maps core callbacks onto state and error. Because both setters call resendState, every
     * callback that assigns either one also notifies onStateChanges.
     */
    private val stateListener = object : RenvoVelListener {
        override fun onStopped() {
            // Observers see two transitions: Stopped before coreVpnDone is called, then Done after
            // it returns.
            state = RenvoVelState.Stopped()
            renvoVel.coreVpnDone()
            state = RenvoVelState.Done()
        }

        override fun onRefreshAccessToken(refreshToken: String, accessToken: String) {
            Timber.d("Save accessToken and refreshToken")
            storage.accessToken = accessToken
            storage.refreshToken = refreshToken
            error = null
        }

        override fun onConnectionError() {
            error = RenvoVelError.Connection()
        }

        override fun onConnectionSuccess() {
            error = null
        }

        override fun onAuthError(error: String) {
            this@RenvoVelManager.error = RenvoVelError.Auth(error)
        }

        override fun onStarted() {
            state = RenvoVelState.Started()
            error = null
        }
    }

    init {
        listeners.forEach { renvoVel.addListener(it) }
        renvoVel.addListener(stateListener)
    }

    /**
     * Main-dispatcher scope; the coroutines launched by requestAccessToken and restart are not
     * cancelled anywhere in this class.
     */
    private val mainScope = MainScope()

    /**
     * Each assignment logs, sets localStorage.vpnConnected to true only for Started, and resends
     * the state with the current error.
     */
    var state: RenvoVelState = RenvoVelState.Unknown()
        private set(value) {
            Timber.d("set state: from $field to $value")
            field = value
            localStorage.vpnConnected = value is RenvoVelState.Started
            resendState()
        }

    /**
     * Resends on every assignment, even when the new value equals the old one, such as null
     * replaced by null on repeated success callbacks.
     */
    var error: RenvoVelError? = null
        private set(value) {
            Timber.d("set error: from $field to $value")
            field = value
            resendState()
        }

    fun requestAccessToken(
        apiVersion: String,
        destination: String,
        userAgent: String,
        credentials: String,
        assetManager: AssetManager
    ) {
        if (!renvoVel.isInitialized()) {
            Timber.w("Failed to request access token, vpn core is not initialized")
            return
        }
        mainScope.launch {
            // The flag lives in the companion object, so coreAuthInit runs at most once per
            // process across all managers. Later calls go straight to coreAuthGetToken.
            if (!coreAuthInitialized) {
                Timber.d(
                    "requestAccessToken init auth with apiVersion = $apiVersion, destination = $destination, userAgent = $userAgent"
                )
                renvoVel.coreAuthInit(apiVersion, destination, userAgent, assetManager)
                // Set only after coreAuthInit returns, so if it throws, the flag stays false and
                // the next request retries the init.
                coreAuthInitialized = true
            }
            Timber.d("requestAccessToken get token")
            renvoVel.coreAuthGetToken(credentials)
        }
    }

    fun start(request: StartRequestEntity) {
        if (!renvoVel.isInitialized()) {
            Timber.w("Failed to start vpn, vpn core is not initialized")
            return
        }
        if (!state.isStartable) {
            Timber.w("Vpn state is not startable: $state")
            return
        }
        // Set before configuring. The helpers below run their action only while
        // state.isInitialized holds.
        state = RenvoVelState.StartInProgress()
        // Any Throwable from core init or the helpers resets the state to Unknown. Through the
        // setter, this also clears vpnConnected and notifies observers.
        try {
            renvoVel.coreVpnInit(
                LogLevel.ERROR.ordinal,
                request.isDnsProxingEnabled,
                request.isProxyUdp,
                request.isProxyIcmp
            )
            // Settings are applied before applyFileDescriptor, because that helper ends with
            // coreVpnStart.
            onAclChanges(request.aclChangesEntity)
            onProxyChanges(request.proxyChangesEntity)
            onPortsChanges(request.openPortsEntity)
            applyFileDescriptor(fileDescriptorProvider, request.appChangesEntity.appsWhitelist)
        } catch (t: Throwable) {
            Timber.e(t, "Failed to start vpn")
            state = RenvoVelState.Unknown()
        }
    }

    fun stop() {
        if (!renvoVel.isInitialized()) {
            Timber.w("Failed to stop vpn, vpn core is not initialized")
            return
        }
        if (!state.isStoppable) {
            Timber.w("Vpn state is not stoppable: $state")
            return
        }
        // Only the in-progress state is set here; Stopped and Done arrive later through the
        // onStopped callback.
        state = RenvoVelState.DisconnectInProgress()
        renvoVel.coreVpnStop()
    }

    /**
     * These helpers can also be called while the tunnel runs, to push new settings. Outside an
     * initialized state they only log at debug level.
     */
    fun onAclChanges(aclChanges: AclChangesEntity) = withInitialized("onAclChanges $aclChanges") {
        // Both ACLs go through the same call: the subscription ACL with false, the adblock ACL
        // with true.
        renvoVel.coreVpnSetVPNAcl(aclChanges.subscriptionAclJsonRaw, false)
        renvoVel.coreVpnSetVPNAcl(aclChanges.adblockAclJsonRaw, true)
    }

    fun onProxyChanges(proxyChanges: ProxyChangesEntity) =
        withInitialized("onProxyChanges $proxyChanges") {
            renvoVel.coreVpnSetDefaultType(proxyChanges.connectionType.order)
            renvoVel.coreVpnSetVPNNode(proxyChanges.domain, proxyChanges.port)
        }

    fun onPortsChanges(portsChangesEntity: PortsChangesEntity) =
        withInitialized("onPortsChanges: $portsChangesEntity") {
            renvoVel.coreVpnSetPorts(
                portsChangesEntity.ports,
                portsChangesEntity.portManagementMethod
            )
        }

    private fun applyFileDescriptor(
        fileDescriptorProvider: FileDescriptorProvider,
        apps: List<String>
    ) = withInitialized("applyFileDescriptor: $apps") {
        // The provider receives the whitelisted apps, the routes from initRoutes and the session
        // name "vpn".
        val fileDescriptor =
            fileDescriptorProvider.provide(
                VpnServiceConfiguration(
                    apps,
                    routes = initRoutes(),
                    session = "vpn"
                )
            )
        renvoVel.coreVpnStart(fileDescriptor)
    }

    /**
     * name is used only in the skip log message.
     */
    private fun withInitialized(name: String? = null, action: () -> Unit) {
        if (state.isInitialized) {
            action()
        } else {
            Timber.d("$name: can`t apply changes for vpn core, because vpnState in $state not initialized state")
        }
    }

    fun resendState() {
        onStateChanges(state, error)
    }

    fun restart(request: StartRequestEntity) {
        if (state.isRestartable) {
            mainScope.launch {
                // start runs after execute in the same coroutine and rechecks isStartable. If the
                // restart action leaves the state unstartable, start logs a warning and returns.
                VpnRestartAction(renvoVel).execute()
                start(request)
            }
        } else {
            Timber.w("Vpn state is not restartable: $state")
        }
    }

    companion object {
        /**
         * internal and shared by every instance, so tests or other managers in the module can
         * reset or observe it.
         */
        internal var coreAuthInitialized = false
    }
}
