/*
 * Enables Timber debug logging, then starts Koin; call once, since each call plants another tree.
 */
package com.module.vpn

import android.content.Context
import com.module.PackageConfig
import timber.log.Timber

/**
 * Инициализация модуля и всех зависимостей
 */
object VpnModuleInitializer {

    fun init(context: Context, packageConfig: PackageConfig) {
        Timber.plant(Timber.DebugTree())
        Di.start(context, packageConfig)
    }
}
