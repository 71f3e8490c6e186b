/*
 * Gives each test a freshly initialized library and a React host, then tears Koin and Timber down
 * so the next init starts clean. Helpers read back what the code under test produced: VpnModule
 * state events, the core's journal lines and the VPN notification. setup builds a complete start
 * map whose only variable part is the app whitelist.
 */
package com.module

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.module.vpn.VpnModule
import com.module.vpn.VpnModuleInitializer
import com.module.vpn.VpnServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidHost
import stubs.CoreJournal
import stubs.HostReactContext
import timber.log.Timber

/**
 * Starts the program as the app and React Native do: VpnModuleInitializer.init, then modules from
 * ModulePackage, with the host's context resumed on the launcher activity.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    /**
     * These are set in startHost before each test; reading them earlier throws.
     */
    lateinit var app: Application
    lateinit var host: AndroidHost
    lateinit var react: HostReactContext

    @Before
    fun startHost() {
        app = RuntimeEnvironment.getApplication()
        // init runs before the host and context exist, so modules created later find Koin and
        // Timber ready.
        VpnModuleInitializer.init(app, PackageConfig(android.R.drawable.ic_dialog_info, android.R.color.black, android.R.string.ok))
        host = AndroidHost(app)
        react = HostReactContext(app)
        // The context is resumed on the host's activity so modules that ask for the current
        // activity get one.
        react.onHostResume(host.activity)
        // Cleared after init, so journal returns only lines written during the test itself.
        CoreJournal.clear()
    }

    @After
    fun stopHost() {
        // stopKoin lets the next test's init start a new context; Timber trees are removed too,
        // since init plants them again.
        stopKoin()
        Timber.uprootAll()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> module(name: String): T = ModulePackage().getModule(name, react) as T

    /**
     * Lazy, so the module is created at first use, after startHost has run.
     */
    val vpn: VpnModule by lazy { module("VpnModule") }

    /**
     * Each onVpnStateChanges payload must be a ReadableMap; the cast fails otherwise.
     */
    fun states(): List<String?> =
        react.events.filter { it.name == "onVpnStateChanges" }.map { (it.payload as ReadableMap).getString("state") }

    /**
     * Blank lines, such as the one after a trailing newline, are dropped.
     */
    fun journal(): List<String> = CoreJournal.read().lines().filter { it.isNotEmpty() }

    fun notification(): Notification =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(VpnServer.FOREGROUND_NOTIFICATION_ID)

    /**
     * Ports and the connection type arrive as JS sends them: numbers in an array, and DEFAULT by
     * name.
     */
    fun setup(apps: List<String> = listOf("com.module")): JavaOnlyMap = JavaOnlyMap.of(
        "appChangesEntity", JavaOnlyMap.of("appsWhitelist", JavaOnlyArray.from(apps)),
        "aclChangesEntity", JavaOnlyMap.of("subscriptionAclJsonRaw", "sub-acl", "adblockAclJsonRaw", "ad-acl"),
        "proxyChangesEntity", JavaOnlyMap.of("domain", "node.example", "port", 443, "connectionType", "DEFAULT"),
        "blacklistPackageIds", JavaOnlyArray(),
        "isDnsProxingEnabled", true,
        "openPortsEntity", JavaOnlyMap.of("ports", JavaOnlyArray.of(80, 443), "portManagementMethod", "allow"),
        "proxyUdp", true,
        "proxyIcmp", false,
    )

    /** Starts the VPN through VpnModule, as JS does, and lets the host deliver what follows. */
    fun startVpn() {
        vpn.start(setup())
        // deliver lets the coroutine that start launches run before the test reads results.
        host.deliver()
    }

    /** A promise that keeps what it was settled with. */
    class Outcome {
        var resolved: Any? = null
        var rejected: ReadableMap? = null
        var settled = false
        /**
         * Each callback keeps only the first argument; reject expects a ReadableMap there and
         * fails otherwise.
         */
        val promise = PromiseImpl(
            { resolved = it.firstOrNull(); settled = true },
            { rejected = it.firstOrNull() as ReadableMap; settled = true },
        )
    }
}
