/*
 * Tests the pieces beneath VpnModule directly: a RenvoVelManager built by hand with a callback
 * that records each state by class name, VpnPreferencesStorage's merge and persistence, a
 * VpnServer built without AndroidHost, consent results that match no pending request, and the way
 * core callbacks and EventEmitter reach JS. The manager's tunnel comes from a
 * FileDescriptorProvider that gives a fixed descriptor or throws, so no VpnService is involved
 * there.
 */
package com.module.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.dorvino.android.vpn.core.NativeRenvoVel
import com.facebook.react.bridge.ReadableMap
import com.module.HostTest
import com.module.events.EventEmitter
import com.module.events.ReactContextSingleton
import com.module.preferences.PreferencesModule
import com.module.vpn.entity.AclChangesEntity
import com.module.vpn.entity.AppChangesEntity
import com.module.vpn.entity.PortsChangesEntity
import com.module.vpn.entity.ProxyChangesEntity
import com.module.vpn.entity.StartRequestEntity
import com.module.vpn.listener.RenvoVelManager
import com.module.vpn.storage.LocalStorage
import com.module.vpn.storage.VpnPreferencesStorage
import com.renvovel.core.FileDescriptorProvider
import com.renvovel.core.RenvoVel
import com.renvovel.core.VpnServiceConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.HostReactContext

/** The rules that the jobs rest on: state moves, storage, the service's actions, consent, events. */
class VpnRulesTest : HostTest() {
    private val storage: VpnPreferencesStorage get() = GlobalContext.get().get()
    /**
     * The event test casts this to NativeRenvoVel to fire its callbacks by hand.
     */
    private val core: RenvoVel get() = GlobalContext.get().get()

    /**
     * Records the simple class name of each state, e.g. StartInProgress, and ignores the
     * callback's second argument; simpleName is null only for anonymous classes. Each manager gets
     * a new LocalStorage.
     */
    private fun manager(states: MutableList<String>, provider: FileDescriptorProvider) =
        RenvoVelManager(core, provider, storage, LocalStorage(), { state, _ -> states += state::class.simpleName!! })

    private val tunnel = object : FileDescriptorProvider {
        // Returns descriptor 7 for any configuration, so the manager goes on to start the core.
        override fun provide(config: VpnServiceConfiguration) = 7
    }

    /**
     * isProxyUdp is true so the stored JSON can be checked for it; the app and port lists differ
     * from the changes merged in later.
     */
    private val request = StartRequestEntity(
        AppChangesEntity(listOf("com.module")), AclChangesEntity(null, null), ProxyChangesEntity(VpnConnectionType.DEFAULT),
        listOf("com.blocked"), true, PortsChangesEntity(listOf(80), "allow"), isProxyUdp = true, isProxyIcmp = false,
    )

    @Test
    fun managerMovesOnlyBetweenAllowedStates() {
        val states = mutableListOf<String>()
        val manager = manager(states, tunnel)
        // stop and restart on a manager that never started do nothing; idling the looper runs
        // anything restart posted, so the empty list shows nothing was posted either.
        manager.stop()
        manager.restart(request)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), states)

        manager.start(request)
        // A second start on a started manager only reports Started again; the core is initialized
        // once.
        manager.start(request)
        assertEquals(listOf("StartInProgress", "Started", "Started"), states)
        assertEquals(1, journal().count { it.startsWith("coreVpnInit") })

        manager.restart(request)
        shadowOf(Looper.getMainLooper()).idle()
        // drop(3) skips the start's states; restart reports Stopped and Done, then the start
        // sequence, and part of it is posted to the main looper, hence the idle.
        assertEquals(listOf("Stopped", "Done", "StartInProgress", "Started", "Started"), states.drop(3))
    }

    @Test
    fun failedTunnelResetsTheStateToUnknown() {
        val states = mutableListOf<String>()
        // A provider that throws makes start report Unknown after StartInProgress, and the core is
        // never started.
        manager(states, object : FileDescriptorProvider {
            override fun provide(config: VpnServiceConfiguration): Int = throw IllegalArgumentException("no tunnel")
        }).start(request)

        assertEquals(listOf("StartInProgress", "Unknown"), states)
        assertTrue(journal().none { it.startsWith("coreVpnStart") })
    }

    @Test
    fun storageMergesTheChangesIntoTheStartRequestAndKeepsIt() {
        // With no start request stored there is nothing to merge into, and none is created.
        storage.tryUpdateStartRequestEntity()
        assertNull(storage.startRequestEntity)

        storage.startRequestEntity = request
        storage.appChangesEntity = AppChangesEntity(listOf("com.other"))
        storage.portsChangesEntity = PortsChangesEntity(listOf(22), "deny")
        // Merges the separately stored app and port changes into the start request and writes it
        // back; every other field keeps its value from request.
        storage.tryUpdateStartRequestEntity()

        // A fresh storage object reads SharedPreferences anew, so this proves the merge was
        // written, not just held in memory.
        val merged = VpnPreferencesStorage(app).startRequestEntity!!
        assertEquals(request.copy(appChangesEntity = AppChangesEntity(listOf("com.other")), openPortsEntity = PortsChangesEntity(listOf(22), "deny")), merged)
        // The request is kept as JSON under startRequestEntity in the "renvovel" file, with
        // isProxyUdp written as proxyUdp.
        assertTrue(app.getSharedPreferences("renvovel", 0).getString("startRequestEntity", "")!!.contains("\"proxyUdp\":true"))

        storage.clear()
        assertNull(storage.startRequestEntity)
        assertNull(storage.appChangesEntity)
    }

    @Test
    fun storageReadsWhatJsWritesAsStrings() {
        val preferences: PreferencesModule = module("PreferencesModule")
        // Writes as JS does, through PreferencesModule into the same "renvovel" file, with a
        // string or null as the value.
        fun js(key: String, value: String?) = preferences.set2("renvovel", key, value, Outcome().promise)

        js("appTimer", "42")
        assertEquals(42, storage.appTimer)
        // A value that is not a number reads as 0 rather than failing.
        js("appTimer", "soon")
        assertEquals(0, storage.appTimer)
        storage.appTimer = 7
        // An int written from Kotlin reads back in JS as the string "7"; a boolean likewise as
        // "true" or "false".
        assertEquals("7", Outcome().also { preferences.get2("renvovel", "appTimer", it.promise) }.resolved)

        // With nothing stored, isOnSystemStartup reads true, isAutostart false and userAgent as an
        // empty string.
        assertTrue(storage.isOnSystemStartup)
        storage.isOnSystemStartup = false
        assertEquals("false", Outcome().also { preferences.get2("renvovel", "isOnSystemStartup", it.promise) }.resolved)
        assertFalse(storage.isAutostart)
        js("isAutostart", "true")
        assertTrue(storage.isAutostart)

        assertEquals("", storage.userAgent)
        js("tariffId", "free")
        assertEquals("free", storage.tariffId)
        // Setting null removes the value, so JS reads null.
        storage.tariffId = null
        assertNull(Outcome().also { preferences.get2("renvovel", "tariffId", it.promise) }.resolved)
    }

    @Test
    fun serviceWithANullOrUnknownActionOnlyShowsItsNotification() {
        val service = Robolectric.buildService(VpnServer::class.java).create().get()
        // A null intent, as Android passes when it restarts a sticky service, and an unknown
        // action each only put the idle notification in the foreground: no core call and no state
        // event.
        service.onStartCommand(null, 0, 1)
        service.onStartCommand(Intent("BOGUS"), 0, 2)

        assertEquals("Ready to connect", shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.text").toString())
        assertEquals(emptyList<String>(), journal())
        assertEquals(emptyList<String?>(), states())
    }

    @Test
    fun consentResultsOfOtherRequestsOrCodesSettleNothing() {
        host.requireConsent()
        val other = Outcome()
        vpn.requestVpnPermissions(other.promise)
        val request = shadowOf(host.activity).nextStartedActivityForResult
        // A result carrying another request code is ignored.
        react.onActivityResult(host.activity, request.requestCode + 1, Activity.RESULT_OK, null)
        assertFalse(other.settled)

        // RESULT_FIRST_USER is neither OK nor CANCELED and settles nothing; after it, RESULT_OK
        // for the right code settles nothing either.
        react.onActivityResult(host.activity, request.requestCode, Activity.RESULT_FIRST_USER, null)
        react.onActivityResult(host.activity, request.requestCode, Activity.RESULT_OK, null)
        assertFalse(other.settled)
    }

    @Test
    fun coreEventsReachJs() {
        vpn.run()
        host.deliver()
        react.events.clear()
        val native = core as NativeRenvoVel
        native.onStarted()
        native.onConnectionError()
        native.onConnectionSuccess()
        native.onAuthError("expired")
        // Refresh token first, access token second: only "a" reaches JS, under token.
        native.onRefreshAccessToken("r", "a")
        native.onRestrictedPort(1, "198.51.100.7", "blocked.example", 25)
        native.onStopped()

        // State changes are sent beside some callbacks; leaving them out gives the forwarded
        // callbacks alone, in firing order.
        val forwarded = react.events.filter { it.name != "onVpnStateChanges" }
        assertEquals(
            listOf("onStarted", "onConnectionError", "onConnectionSuccess", "onAuthError", "onAccessToken", "onRestrictedPort", "onStopped"),
            forwarded.map { it.name },
        )
        assertEquals(mapOf("token" to "a"), (forwarded[4].payload as ReadableMap).toHashMap())
        // Numbers come back from the map as doubles: type 1 and port 25 read as 1.0 and 25.0.
        assertEquals(
            mapOf("type" to 1.0, "ip" to "198.51.100.7", "domain" to "blocked.example", "port" to 25.0),
            (forwarded[5].payload as ReadableMap).toHashMap(),
        )
        // The state event sent right after onConnectionError carries an error of type Connection.
        val connectionError = react.events[react.events.indexOfFirst { it.name == "onConnectionError" } + 1]
        assertEquals("Connection", (connectionError.payload as ReadableMap).getMap("error")?.getString("type"))
    }

    @Test
    fun eventWithNoActiveInstanceIsDropped() {
        val inactive = object : HostReactContext(app) {
            override fun hasActiveReactInstance() = false
        }
        // EventEmitter sends through whichever context the singleton holds, now this one, and
        // drops the event because it reports no active instance.
        ReactContextSingleton.initialize(inactive)
        EventEmitter.emit("onStarted")
        assertEquals(emptyList<HostReactContext.Event>(), inactive.events)
    }
}
