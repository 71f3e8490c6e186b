/*
 * Maps each JS call to a VpnCommand, or to a direct store or core update. Commands run on a
 * MainScope coroutine, so the JS call returns before they finish, and only calls taking a Promise
 * report back. Storage, local state and the core come lazily from Koin on first use, so the Koin
 * context must already be started. start logs a denied permission and goes on, while
 * requestVpnPermissions rejects its promise with that exception.
 */
package com.module.vpn

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.module.vpn.command.VpnCommand
import com.module.vpn.entity.AclChangesEntity
import com.module.vpn.entity.AppChangesEntity
import com.module.vpn.entity.PortsChangesEntity
import com.module.vpn.entity.ProxyChangesEntity
import com.module.vpn.entity.StartRequestEntity
import com.module.vpn.listener.RenvoVelManager
import com.module.vpn.storage.LocalStorage
import com.module.vpn.storage.VpnPreferencesStorage
import com.renvovel.core.RenvoVel
import com.renvovel.core.entity.PermissionDeniedException
import com.valtavo.NativeVpnModuleSpec
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * The VPN's JS interface: each call becomes a VpnCommand for VpnServer.
 */
@ReactModule(name = NativeVpnModuleSpec.NAME)
class VpnModule(reactContext: ReactApplicationContext) :
    NativeVpnModuleSpec(reactContext), KoinComponent {

    private val storage: VpnPreferencesStorage by inject()
    private val localStorage: LocalStorage by inject()
    private val renvoVel: RenvoVel by inject()
    /**
     * Coroutines launched here run on the main thread, one at a time between suspensions.
     */
    private val mainScope = MainScope()

    private fun execute(command: VpnCommand) {
        // launch returns at once, so the caller gets neither the command's result nor its errors.
        mainScope.launch { command.execute() }
    }

    override fun requestVpnPermissions(promise: Promise) {
        // Resolves true on consent and rejects with PermissionDeniedException otherwise; the
        // promise stays open until the handler calls one of the two.
        VpnPermissionRequestHandler.request(
            reactApplicationContext,
            { promise.resolve(true) },
            { promise.reject(PermissionDeniedException()) },
        )
    }

    override fun start(setup: ReadableMap) {
        // The setup is parsed on the calling thread before launching, so a malformed map fails in
        // the JS call itself rather than inside the coroutine.
        val request = StartRequestEntity.from(setup)
        mainScope.launch {
            try {
                VpnCommand.StartVpn(reactApplicationContext, storage, request).execute()
            } catch (e: PermissionDeniedException) {
                Timber.w(e, "start: vpn permission denied")
            }
        }
    }

    override fun isRunning(promise: Promise) {
        // Answers synchronously from VpnServer, with no command.
        promise.resolve(VpnServer.isRunning(reactApplicationContext))
    }

    override fun stop() = execute(VpnCommand.ByName(reactApplicationContext, VpnCommand.Name.STOP))

    override fun run() = execute(VpnCommand.Run(reactApplicationContext))

    override fun requestAccessToken(clientId: String, clientSecret: String, redirectURI: String, serverAddress: String) =
        execute(VpnCommand.RequestAccessToken(reactApplicationContext, clientId, clientSecret, redirectURI, serverAddress))

    /**
     * Stops the core's auth, so the next token request initializes it again.
     */
    override fun onAuthChanges(method: String, oauth: String?, promise: Promise) {
        renvoVel.coreAuthStop()
        RenvoVelManager.coreAuthInitialized = false
        // Resolves with null only after both steps, so JS can await the reset.
        promise.resolve(null)
    }

    override fun onAppsChanges(apps: ReadableArray) = execute(
        VpnCommand.AppChanges(reactApplicationContext, storage, AppChangesEntity(TypeMapper.toListOfStrings(apps) ?: listOf())),
    )

    override fun onPortsChanges(ports: ReadableMap) =
        execute(VpnCommand.PortsChanges(reactApplicationContext, storage, PortsChangesEntity.from(ports)))

    override fun onAclChanges(acl: String?, peers: String?) =
        execute(VpnCommand.AclChanges(reactApplicationContext, storage, AclChangesEntity(acl, peers)))

    override fun onProxyChanges(proxy: ReadableMap) =
        execute(VpnCommand.ProxyChanges(reactApplicationContext, storage, ProxyChangesEntity.from(proxy)))

    /**
     * Drops the stored tokens.
     */
    override fun onAuthError(promise: Promise) {
        storage.accessToken = null
        storage.refreshToken = null
        // Resolves only after both tokens are cleared.
        promise.resolve(null)
    }

    /**
     * Records whether the app's screen is in front, from React Native's AppState tag.
     */
    override fun setState(tag: String) {
        // Any tag but active, such as background or inactive, records false.
        localStorage.mainActivityOpened = tag == "active"
    }

    override fun sendState() = execute(VpnCommand.ByName(reactApplicationContext, VpnCommand.Name.SEND_STATE))
}
