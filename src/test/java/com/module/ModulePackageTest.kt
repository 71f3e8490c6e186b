/*
 * Checks ModulePackage's module list and lookup by name, and what VpnModuleInitializer leaves in
 * Timber and Koin.
 */
package com.module

import com.dorvino.android.vpn.core.NativeRenvoVel
import com.module.events.ReactContextSingleton
import com.module.vpn.storage.LocalStorage
import com.module.vpn.storage.VpnPreferencesStorage
import com.renvovel.core.RenvoVel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import stubs.HostReactContext
import timber.log.Timber

class ModulePackageTest : HostTest() {
    @Test
    fun infoProviderListsTheFiveTurboModulesAndGetModuleGivesEachByName() {
        val infos = ModulePackage().reactModuleInfoProvider.getReactModuleInfos()
        val names = setOf("VpnModule", "DeviceAppsModule", "PreferencesModule", "PermissionsModule", "ImageHelperModule")
        assertEquals(names, infos.keys)
        // Each of the five must be a TurboModule that is created lazily and cannot replace an
        // existing module of the same name.
        assertTrue(infos.values.all { it.isTurboModule && !it.needsEagerInit() && !it.canOverrideExistingModule() })
        for (name in names) assertEquals(name, ModulePackage().getModule(name, react)!!.name)

        // A fresh context shows that getModule records the context it is given in
        // ReactContextSingleton, even for an unknown name that returns null.
        val other = HostReactContext(app)
        assertNull(ModulePackage().getModule("AdModule", other))
        assertSame(other, ReactContextSingleton.reactContext)
    }

    @Test
    fun initializerStartsTimberAndKoinWithTheCore() {
        assertTrue(Timber.treeCount > 0)
        val koin = GlobalContext.get()
        assertTrue(koin.get<RenvoVel>() is NativeRenvoVel)
        // The core must be initialized by init alone, before any module call.
        assertTrue(koin.get<RenvoVel>().isInitialized())
        // Getting the same instance twice shows each store is a Koin singleton.
        assertSame(koin.get<VpnPreferencesStorage>(), koin.get<VpnPreferencesStorage>())
        assertSame(koin.get<LocalStorage>(), koin.get<LocalStorage>())
        // The config passed to init is the one Koin serves.
        assertEquals(android.R.string.ok, koin.get<PackageConfig>().vpnNotificationTitleRes)
    }
}
