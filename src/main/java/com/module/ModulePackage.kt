/*
 * Registers five React Native modules with the bridge. getReactModuleInfoProvider declares each
 * module's name and flags, and getModule builds the matching instance when the bridge asks for
 * that name. Each getModule call first passes the context to ReactContextSingleton, even for names
 * it does not know. The names must match between the two methods: a name declared in the map but
 * missing from the when gives null, so no module is built for it.
 */
package com.module

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.module.apps.DeviceAppsModule
import com.module.events.ReactContextSingleton
import com.module.image.ImageHelperModule
import com.module.permissions.PermissionsModule
import com.module.preferences.PreferencesModule
import com.module.vpn.VpnModule

class ModulePackage : BaseReactPackage() {
    /**
     * Called with one module name at a time. The singleton is initialized on every call, so it
     * always holds the most recent context passed in.
     */
    override fun getModule(
        name: String,
        reactContext: ReactApplicationContext,
    ): NativeModule? {
        // Initialize ReactContextSingleton with ReactApplicationContext
        ReactContextSingleton.initialize(reactContext)
        // Each call builds a new instance. Keys are string literals, except DeviceAppsModule,
        // which uses its NAME constant, "DeviceAppsModule".
        return when (name) {
            "VpnModule" -> {
                VpnModule(reactContext)
            }
            DeviceAppsModule.NAME -> {
                DeviceAppsModule(reactContext)
            }
            "PreferencesModule" -> {
                PreferencesModule(reactContext)
            }
            "PermissionsModule" -> {
                PermissionsModule(reactContext)
            }
            "ImageHelperModule" -> {
                ImageHelperModule(reactContext)
            }
            else -> null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            // All five entries are declared as TurboModules that are not eagerly initialized, have
            // no constants, and may not override an existing module with the same name.
            val map: MutableMap<String, ReactModuleInfo> = HashMap()
            // className here is the bare module name, not a fully qualified class name.
            map["VpnModule"] =
                ReactModuleInfo(
                    name = "VpnModule",
                    className = "VpnModule",
                    canOverrideExistingModule = false,
                    needsEagerInit = false,
                    hasConstants = false,
                    isCxxModule = false,
                    isTurboModule = true,
                )
            map[DeviceAppsModule.NAME] =
                ReactModuleInfo(
                    name = DeviceAppsModule.NAME,
                    className = DeviceAppsModule.NAME,
                    canOverrideExistingModule = false,
                    needsEagerInit = false,
                    hasConstants = false,
                    isCxxModule = false,
                    isTurboModule = true,
                )

            map["PreferencesModule"] =
                ReactModuleInfo(
                    name = "PreferencesModule",
                    className = "PreferencesModule",
                    canOverrideExistingModule = false,
                    needsEagerInit = false,
                    hasConstants = false,
                    isCxxModule = false,
                    isTurboModule = true,
                )

            map["PermissionsModule"] =
                ReactModuleInfo(
                    name = "PermissionsModule",
                    className = "PermissionsModule",
                    canOverrideExistingModule = false,
                    needsEagerInit = false,
                    hasConstants = false,
                    isCxxModule = false,
                    isTurboModule = true,
                )

            map["ImageHelperModule"] =
                ReactModuleInfo(
                    name = "ImageHelperModule",
                    className = "ImageHelperModule",
                    canOverrideExistingModule = false,
                    needsEagerInit = false,
                    hasConstants = false,
                    isCxxModule = false,
                    isTurboModule = true,
                )


            // The map keys must be the same strings handled in getModule, or the bridge will not
            // find a declared module.
            map
        }
}
