/*
 * Drives VpnModule the way JS calls it, then checks where the results land: the preferences stores
 * taken from Koin, the events the react context records, the core's call journal, the tunnel last
 * established, the service notification and the unique WorkManager work named "vpn". Calls that
 * start VpnServer take effect only when host.deliver() hands the service its intents, so most
 * checks follow it. Consent starts granted, and a test calls host.requireConsent() to make the
 * dialog appear. clearRecords lets later checks see only what the following steps cause.
 */
package com.module.vpn

import android.app.Notification
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.module.HostTest
import com.module.ModulePackage
import com.module.vpn.entity.AppChangesEntity
import com.module.vpn.entity.PortsChangesEntity
import com.module.vpn.listener.RenvoVelManager
import com.module.vpn.listener.initRoutes
import com.module.vpn.storage.LocalStorage
import com.module.vpn.storage.VpnPreferencesStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import stubs.CoreJournal
import stubs.HostReactContext
import stubs.ShadowVpnServiceBuilder

class VpnModuleTest : HostTest() {
    /**
     * A getter, so Koin is asked at each use inside a test rather than once while JUnit constructs
     * the test class.
     */
    private val storage: VpnPreferencesStorage get() = GlobalContext.get().get()
    private val localStorage: LocalStorage get() = GlobalContext.get().get()

    /**
     * If the notification carries no text, Kotlin's toString on the null sequence gives the string
     * "null".
     */
    private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Button titles in the order the notification lists them, e.g. ["Stop"] while connected and
     * ["Stop service"] while idle.
     */
    private fun actions(notification: Notification) = notification.actions.map { it.title.toString() }

    /**
     * get() waits on WorkManager's future; cancelled works stay in the list under the name, so
     * callers use single() or check states rather than emptiness.
     */
    private fun disconnectionWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vpn").get()

    private fun sixHoursPass() {
        // Declares the initial delay met for each such work, so WorkManager's test driver runs it
        // now; getTestDriver is non-null only because AndroidHost set WorkManager up through
        // WorkManagerTestInitHelper with a synchronous executor.
        disconnectionWork().forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(it.id) }
    }

    /**
     * Empties the event record and the core journal, so states() and journal() afterwards show
     * only the effects of the steps that follow.
     */
    private fun clearRecords() {
        react.events.clear()
        CoreJournal.clear()
    }

    @Test
    fun permissionIsGrantedAtOnceOrAfterTheConsentDialog() {
        val atOnce = Outcome()
        // No consent is needed yet, so the promise resolves with true at once and no dialog is
        // started.
        vpn.requestVpnPermissions(atOnce.promise)
        assertEquals(true, atOnce.resolved)

        host.requireConsent()
        val asked = Outcome()
        vpn.requestVpnPermissions(asked.promise)
        // Now the module starts the consent activity and keeps the promise open until the result
        // comes back through the react context's onActivityResult.
        assertFalse(asked.settled)
        host.answerConsent(react, allow = true)
        assertEquals(true, asked.resolved)
    }

    @Test
    fun permissionIsRefusedWhenCancelledOrWithoutAnActivity() {
        host.requireConsent()
        val cancelled = Outcome()
        vpn.requestVpnPermissions(cancelled.promise)
        host.answerConsent(react, allow = false)
        assertEquals("VPN permission denied", cancelled.rejected?.getString("message"))

        // Consent is still required, and a module on a fresh context has no current activity to
        // show the dialog from, so it rejects with the same message instead of waiting.
        val noActivity = Outcome()
        (ModulePackage().getModule("VpnModule", HostReactContext(app)) as VpnModule).requestVpnPermissions(noActivity.promise)
        assertEquals("VPN permission denied", noActivity.rejected?.getString("message"))
    }

    @Test
    fun startStoresTheRequestAndStartsTheCoreThroughTheTunnel() {
        // With tariff "free" the start also enqueues the disconnection work checked at the end; a
        // premium tariff enqueues none.
        storage.tariffId = "free"
        startVpn()

        assertEquals("node.example", storage.startRequestEntity?.proxyChangesEntity?.domain)
        assertEquals(listOf("StartInProgress", "Started", "Started"), states())
        assertTrue(react.events.any { it.name == "onStarted" })
        // The core is configured in this order before it is started; coreVpnStart, the last call,
        // is checked by its name alone.
        assertEquals(
            listOf(
                "coreVpnInit 4 true true false",
                "coreVpnSetVPNAcl false sub-acl",
                "coreVpnSetVPNAcl true ad-acl",
                "coreVpnSetDefaultType 0",
                "coreVpnSetVPNNode node.example 443",
                "coreVpnSetPorts [80,443] allow",
            ),
            journal().dropLast(1),
        )
        assertTrue(journal().last().startsWith("coreVpnStart "))
        val tunnel = ShadowVpnServiceBuilder.getLastEstablished()
        // The routes are the split address space that NetworkSpaceTest checks, written as
        // ip/prefix in the same order.
        assertEquals(initRoutes().map { "${it.ip}/${it.prefix}" }, tunnel.routes)
        assertEquals(listOf("com.module"), tunnel.allowedApps)
        assertEquals(listOf("10.2.3.1/32"), tunnel.addresses)
        assertEquals(listOf("1.1.1.1"), tunnel.dnsServers)
        assertEquals(1500, tunnel.mtu)
        assertEquals("vpn", tunnel.session)
        assertTrue(localStorage.vpnConnected)
        assertEquals("Connected", text(notification()))
        assertEquals(listOf("Stop"), actions(notification()))
        // ENQUEUED means the work is waiting for its initial delay; sixHoursPass is what lets it
        // run.
        assertEquals(WorkInfo.State.ENQUEUED, disconnectionWork().single().state)
    }

    @Test
    fun refusedPermissionStartsNothing() {
        host.requireConsent()
        vpn.start(setup())
        // The start waits on the consent dialog; delivering before the answer shows that nothing
        // goes ahead without it.
        host.deliver()
        host.answerConsent(react, allow = false)
        host.deliver()

        // vpnServer is null both when no VpnServer was built and after one that stopped itself was
        // destroyed.
        assertNull(storage.startRequestEntity)
        assertNull(host.vpnServer)
    }

    @Test
    fun stopStopsTheCoreAndCancelsTheDisconnection() {
        storage.tariffId = "free"
        startVpn()
        clearRecords()

        vpn.stop()
        host.deliver()

        assertEquals(listOf("DisconnectInProgress", "Stopped", "Done"), states())
        assertEquals(listOf("coreVpnStop", "coreVpnDone"), journal())
        assertFalse(localStorage.vpnConnected)
        assertEquals("Ready to connect", text(notification()))
        assertEquals(listOf("Stop service"), actions(notification()))
        // The cancelled work stays in WorkManager's list under the name, so single() still finds
        // it.
        assertEquals(WorkInfo.State.CANCELLED, disconnectionWork().single().state)
    }

    @Test
    fun notificationButtonRevokeAndSixHoursOnTheFreeTariffStopTheVpn() {
        storage.tariffId = "free"
        startVpn()
        // While connected the only button is Stop; sending its PendingIntent takes effect once
        // deliver() runs.
        notification().actions.single().actionIntent.send()
        host.deliver()
        assertEquals("Done", states().last())

        startVpn()
        // Android calls onRevoke when the VPN is taken away from the app; called here directly, it
        // stops the VPN with no deliver() needed.
        host.vpnServer!!.onRevoke()
        assertEquals("Done", states().last())

        startVpn()
        sixHoursPass()
        host.deliver()
        assertEquals("Done", states().last())
    }

    @Test
    fun disconnectionWorkerStopsOnlyAFreeOrEmptyTariff() {
        storage.tariffId = "free"
        startVpn()
        // The tariff is read when the work runs: changed to premium after the free start, the VPN
        // stays Started.
        storage.tariffId = "premium"
        sixHoursPass()
        host.deliver()
        assertEquals("Started", states().last())

        vpn.stop()
        host.deliver()
        storage.tariffId = "free"
        startVpn()
        // An empty tariff is treated like free.
        storage.tariffId = ""
        sixHoursPass()
        host.deliver()
        assertEquals("Done", states().last())

        // Started on premium, no new work is enqueued; earlier works under the name remain, which
        // is why the check is that none waits rather than that the list is empty.
        storage.tariffId = "premium"
        startVpn()
        assertTrue(disconnectionWork().none { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun runBringsTheServiceUpInTheForegroundAndStopServiceStopsIt() {
        // isRunning looks at the ActivityManager's running services, which AndroidHost lists only
        // while its VpnServer instance lives.
        assertFalse(VpnServer.isRunning(app))
        vpn.run()
        host.deliver()

        assertTrue(VpnServer.isRunning(app))
        val foreground = shadowOf(host.vpnServer).lastForegroundNotification
        assertEquals("Ready to connect", text(foreground))
        // Its one action is Stop service; the service stops itself, so deliver() destroys it and
        // clears the running list.
        foreground.actions.single().actionIntent.send()
        host.deliver()

        assertNull(host.vpnServer)
        assertFalse(VpnServer.isRunning(app))
    }

    @Test
    fun accessTokenRequestInitializesAuthOnceAndStoresTheTokens() {
        // The flag belongs to RenvoVelManager's class, not to an instance, so it is reset here to
        // make the first request initialize auth.
        RenvoVelManager.coreAuthInitialized = false
        vpn.requestAccessToken("v1", "auth.example", "agent/1", "user:secret")
        // Idling the looper lets the request start VpnServer without handing the intent over, so
        // its extras can be read; deliver() below hands it over.
        shadowOf(Looper.getMainLooper()).idle()
        val extras = shadowOf(app).peekNextStartedService().extras!!
        assertEquals(listOf("v1", "auth.example", "agent/1", "user:secret"),
            listOf("apiVersion", "destination", "userAgent", "credentials").map { extras.getString(it) })
        host.deliver()
        // The flag is now set, so this second request skips coreAuthInit and only asks for a
        // token.
        vpn.requestAccessToken("v1", "auth.example", "agent/1", "user:secret")
        host.deliver()

        assertEquals(
            listOf("coreAuthInit v1 auth.example agent/1", "coreAuthGetToken user:secret", "coreAuthGetToken user:secret"),
            journal(),
        )
        assertEquals("access-user:secret", storage.accessToken)
        assertEquals("refresh-user:secret", storage.refreshToken)
        val token = react.events.last { it.name == "onAccessToken" }.payload as ReadableMap
        assertEquals("access-user:secret", token.getString("token"))
    }

    @Test
    fun authErrorOfTheCoreReachesJsAndTheNotification() {
        // Empty credentials make the core answer with an auth error, which reaches JS as
        // onAuthError, as an Auth error inside the next state change, and on the notification.
        vpn.requestAccessToken("v1", "auth.example", "agent/1", "")
        host.deliver()

        assertTrue(react.events.any { it.name == "onAuthError" })
        val error = (react.events.last { it.name == "onVpnStateChanges" }.payload as ReadableMap).getMap("error")!!
        assertEquals("Auth", error.getString("type"))
        assertEquals("empty credentials", error.getString("error"))
        assertEquals("Authorization error", text(notification()))
    }

    @Test
    fun appAndProxyChangesAreStoredMergedAndRestartTheVpn() {
        startVpn()
        clearRecords()

        // Both package names are stored as given, but only com.module ends up among the tunnel's
        // allowed apps.
        vpn.onAppsChanges(JavaOnlyArray.of("com.module", "com.example.missing"))
        host.deliver()

        assertEquals(AppChangesEntity(listOf("com.module", "com.example.missing")), storage.appChangesEntity)
        assertEquals(storage.appChangesEntity, storage.startRequestEntity?.appChangesEntity)
        // App changes on a running VPN restart it: Stopped and Done, then the whole start
        // sequence.
        assertEquals(listOf("Stopped", "Done", "StartInProgress", "Started", "Started"), states())
        assertEquals(listOf("com.module"), ShadowVpnServiceBuilder.getLastEstablished().allowedApps)

        // A proxy change also restarts, and the node call carries the new domain and port.
        vpn.onProxyChanges(JavaOnlyMap.of("domain", "other.example", "port", 8443, "connectionType", "DEFAULT"))
        host.deliver()

        assertEquals("other.example", storage.startRequestEntity?.proxyChangesEntity?.domain)
        assertTrue("coreVpnSetVPNNode other.example 8443" in journal())
        assertEquals("Started", states().last())
    }

    @Test
    fun portAndAclChangesAreStoredAndAppliedOnlyToAStartedCore() {
        // Before any start the ports are only stored; the core is not called.
        vpn.onPortsChanges(JavaOnlyMap.of("ports", JavaOnlyArray.of(22), "portManagementMethod", "deny"))
        host.deliver()
        assertEquals(PortsChangesEntity(listOf(22), "deny"), storage.portsChangesEntity)
        assertEquals(emptyList<String>(), journal())

        startVpn()
        clearRecords()
        vpn.onPortsChanges(JavaOnlyMap.of("ports", JavaOnlyArray.of(22), "portManagementMethod", "deny"))
        // The null ad ACL is still sent to the core, as the call with true.
        vpn.onAclChanges("new-acl", null)
        host.deliver()

        assertEquals(listOf("coreVpnSetPorts [22] deny", "coreVpnSetVPNAcl false new-acl", "coreVpnSetVPNAcl true null"), journal())
        assertEquals("new-acl", storage.aclChangesEntity?.subscriptionAclJsonRaw)
        // These changes go to the running core without a restart, so no state event is sent.
        assertEquals(emptyList<String>(), states())
    }

    @Test
    fun isRunningAndSendStateReportTheService() {
        val before = Outcome()
        vpn.isRunning(before.promise)
        assertEquals(false, before.resolved)

        startVpn()
        react.events.clear()
        vpn.sendState()
        host.deliver()

        val running = Outcome()
        vpn.isRunning(running.promise)
        assertEquals(true, running.resolved)
        assertEquals(listOf("Started"), states())
    }

    @Test
    fun authChangesAuthErrorAndAppStateReachTheStores() {
        storage.accessToken = "a"
        storage.refreshToken = "r"
        val authError = Outcome()
        // Settles at once, without deliver(), and clears both stored tokens.
        vpn.onAuthError(authError.promise)
        assertTrue(authError.settled)
        assertNull(storage.accessToken)
        assertNull(storage.refreshToken)

        RenvoVelManager.coreAuthInitialized = true
        val authChanges = Outcome()
        // Changing auth while core auth is initialized stops it and clears the flag, so the next
        // token request runs coreAuthInit again.
        vpn.onAuthChanges("oauth", null, authChanges.promise)
        assertTrue(authChanges.settled)
        assertFalse(RenvoVelManager.coreAuthInitialized)
        assertEquals(listOf("coreAuthStop"), journal())

        vpn.setState("active")
        assertTrue(localStorage.mainActivityOpened)
        vpn.setState("background")
        assertFalse(localStorage.mainActivityOpened)
    }
}
