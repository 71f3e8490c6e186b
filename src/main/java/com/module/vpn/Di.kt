/*
 * Builds one Koin module that holds the native RenvoVel implementation, the package config,
 * preference storage and local storage as singletons, then starts the global Koin context so
 * workers and other KoinComponents can inject them.
 */
package com.module.vpn

import android.content.Context
import com.dorvino.android.vpn.core.NativeRenvoVel
import com.module.PackageConfig
import com.module.vpn.storage.LocalStorage
import com.module.vpn.storage.VpnPreferencesStorage
import com.renvovel.core.RenvoVel
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.dsl.module

object Di {

    fun start(context: Context, packageConfig: PackageConfig) {
        val module: Module = module {
            single<RenvoVel> { NativeRenvoVel() }
            single { packageConfig }
            single { VpnPreferencesStorage(context) }
            single { LocalStorage() }
        }
        startKoin {
            androidContext(context)
            modules(module)
        }
    }
}
