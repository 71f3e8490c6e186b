/*
 * Background job that stops the VPN unless a paid tariff is saved; its preferences come from Koin,
 * so Di.start must have run first.
 */
package com.module.vpn

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.module.vpn.command.VpnCommand
import com.module.vpn.storage.VpnPreferencesStorage
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class DisconnectionWorker(appContext: Context, workerParams: WorkerParameters)
    : Worker(appContext, workerParams), KoinComponent {

    private val storage: VpnPreferencesStorage by inject()

    override fun doWork(): Result {
        Timber.d("Disconnection")
        val tariffId = storage.tariffId
        if (tariffId.isNullOrEmpty() || tariffId == "free") {
            VpnServer.start(applicationContext, VpnCommand.ByName(applicationContext, VpnCommand.Name.STOP))
        }
        // Success is returned in both branches, so WorkManager does not retry the job.
        return Result.success()
    }
}
