/*
 * Runs an Android VPN service that turns intent actions into calls on a RenvoVelManager and keeps
 * itself in the foreground with a notification. Commands arrive through start, and onStartCommand
 * shows the foreground notification before it dispatches on the action. Start, ports and ACL
 * parameters are read from the preferences storage, while the access-token request reads its four
 * strings from the intent extras. The manager reports state back through onStateChanges, which
 * emits an onVpnStateChanges event, refreshes the notification and, on the free tariff, schedules
 * a delayed disconnection job. onCreate and onDestroy record in local storage whether the service
 * is active and when it started.
 */
package com.module.vpn

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.module.PackageConfig
import com.module.events.EventEmitter
import com.module.utils.toWritableMap
import com.module.vpn.command.VpnCommand
import com.module.vpn.listener.TimberRenvoVelListener
import com.module.vpn.listener.RenvoVelEventListenerEmitter
import com.module.vpn.listener.RenvoVelManager
import com.module.vpn.storage.LocalStorage
import com.module.vpn.storage.VpnPreferencesStorage
import com.renvovel.core.FileDescriptorProviderImpl
import com.renvovel.core.RenvoVel
import com.renvovel.core.entity.RenvoVelError
import com.renvovel.core.entity.RenvoVelState
import org.koin.android.ext.android.getKoinScope
import timber.log.Timber
import java.util.concurrent.TimeUnit

class VpnServer : VpnService() {
    companion object {
        const val DISCONNECTION_WORK_NAME = "vpn"
        const val CHANNEL_ID = "main"

        const val FOREGROUND_NOTIFICATION_ID = 414

        @Suppress("DEPRECATION")
        fun isRunning(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (VpnServer::class.java.name == service.service.className) {
                    return true
                }
            }
            return false
        }

        fun start(context: Context, command: VpnCommand) {
            val intent = command.createIntent(context)
            // A service started with startForegroundService must call startForeground soon
            // afterwards, and onStartCommand does that before anything else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                Timber.d("start: service %s", intent.action)
                context.startService(intent)
            }
        }
    }

    private val fileDescriptorProvider = FileDescriptorProviderImpl(this)
    private val storage: VpnPreferencesStorage = getKoinScope().get()
    private val localStorage: LocalStorage = getKoinScope().get()
    private val packageConfig: PackageConfig = getKoinScope().get()
    private val renvoVel: RenvoVel = getKoinScope().get()
    /**
     * Every state change from the manager is routed into onStateChanges through this callback.
     */
    private val vpnManager = RenvoVelManager(
            renvoVel,
            fileDescriptorProvider,
            storage,
            localStorage,
            { state, error -> onStateChanges(state, error) },
            listOf(
                    TimberRenvoVelListener(),
                    RenvoVelEventListenerEmitter()
            ),
    )
    private val vpnNotificationManager = VpnNotificationManager(this, packageConfig)

    /**
     * Resolved on each access, so applicationContext is read only once the service is running and
     * not while fields are being initialized.
     */
    private val workManager: WorkManager get() = WorkManager.getInstance(applicationContext)
    /**
     * Built once per service instance with a six-hour delay and enqueued later by
     * processDisconnection.
     */
    private val disconnectionWorkRequest = OneTimeWorkRequestBuilder<DisconnectionWorker>()
            .setInitialDelay(6, TimeUnit.HOURS)
            .build()

    override fun onCreate() {
        super.onCreate()

        localStorage.serviceActive = true
        localStorage.serviceStartTime = System.currentTimeMillis()
    }

    override fun onDestroy() {
        super.onDestroy()

        localStorage.serviceActive = false
        localStorage.serviceStartTime = 0
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs for every action, including UNKNOWN and STOP_SERVICE, so the foreground requirement
        // is met whatever the command is.
        showForegroundNotification()

        // A RUN command does nothing beyond showing the notification and returning START_STICKY.
        fun run() {
        }

        fun requestAccessToken(extras: Bundle?) {
            // A null bundle or any missing extra drops the request without logging.
            if (extras == null) return

            val apiVersion = extras.getString("apiVersion") ?: return
            val destination = extras.getString("destination") ?: return
            val userAgent = extras.getString("userAgent") ?: return
            val credentials = extras.getString("credentials") ?: return
            vpnManager.requestAccessToken(
                    apiVersion,
                    destination,
                    userAgent,
                    credentials,
                    applicationContext.resources.assets,
            )
        }

        fun startVpn() {
            // Throws if no start request has been stored, so storage must be filled before
            // START_VPN is sent.
            val entity = storage.startRequestEntity!!
            vpnManager.start(entity)
        }

        fun stop() {
            vpnManager.stop()
            // Cancelling the unique work stops the scheduled free-tier disconnection from running
            // after a manual stop.
            workManager.cancelUniqueWork(DISCONNECTION_WORK_NAME)
        }

        fun sendState() {
            vpnManager.resendState()
        }

        fun restart() {
            // The stored entity is refreshed first, and the restart is skipped if none is stored
            // afterwards.
            storage.tryUpdateStartRequestEntity()
            val entity = storage.startRequestEntity ?: return
            vpnManager.restart(entity)
        }

        fun updatePortsChanges() {
            val entity = storage.portsChangesEntity ?: return
            vpnManager.onPortsChanges(entity)
        }

        fun updateAclChanges() {
            val entity = storage.aclChangesEntity ?: return
            vpnManager.onAclChanges(entity)
        }

        // The action is matched against the enum constant names. A null intent, as delivered when
        // a sticky service is recreated, or any unknown string maps to UNKNOWN.
        val action = VpnCommand.Name.entries.find { it.name == intent?.action } ?: VpnCommand.Name.UNKNOWN
        when (action) {
            VpnCommand.Name.RUN -> run()
            VpnCommand.Name.REQUEST_ACCESS_TOKEN -> requestAccessToken(intent?.extras)
            VpnCommand.Name.START_VPN -> startVpn()
            VpnCommand.Name.STOP -> stop()
            VpnCommand.Name.SEND_STATE -> sendState()
            VpnCommand.Name.APP_CHANGES -> restart()
            VpnCommand.Name.PROXY_CHANGES -> restart()
            VpnCommand.Name.PORTS_CHANGES -> updatePortsChanges()
            VpnCommand.Name.ACL_CHANGES -> updateAclChanges()
            VpnCommand.Name.STOP_SERVICE -> stopSelf()
            VpnCommand.Name.UNKNOWN -> Timber.w("onStartCommand(): received unknown action from intent.action = ${intent?.action}")
        }

        // Asks the system to recreate the service after it is killed; the recreated call gets a
        // null intent and is logged as unknown.
        return START_STICKY
    }

    /**
     * Called when the user revokes VPN permission or another VPN takes over, and stops the tunnel.
     */
    override fun onRevoke() {
        vpnManager.stop()
    }

    private fun showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Main application notifications",
                    NotificationManager.IMPORTANCE_DEFAULT,
            )
            // On Android O and later a channel must exist before a notification can be posted to
            // it.
            val manager = ContextCompat.getSystemService(this, NotificationManager::class.java)!!
            manager.createNotificationChannel(channel)
        }

        startForeground(
                FOREGROUND_NOTIFICATION_ID,
                vpnNotificationManager.buildNotification(vpnManager.state, null).build()
        )
    }

    internal fun onStateChanges(state: RenvoVelState, error: RenvoVelError?) {
        EventEmitter.emit(
                "onVpnStateChanges",
                mapOf(
                        "state" to state::class.simpleName,
                        "error" to error?.toErrorBody()
                ).toWritableMap()
        )

        // Posting under the foreground ID replaces the foreground notification in place.
        val notification = vpnNotificationManager.buildNotification(state, error).build()
        vpnNotificationManager.show(FOREGROUND_NOTIFICATION_ID, notification)

        processDisconnection(state)
    }

    private fun processDisconnection(state: RenvoVelState) {
        // Work is scheduled only when the new state is Started and tariffId equals "free". Any
        // other state or tariff returns without change.
        if (state !is RenvoVelState.Started || storage.tariffId != "free") {
            return
        }

        // KEEP leaves a pending job untouched, so repeated Started states keep the first six-hour
        // deadline and do not reset it.
        workManager.enqueueUniqueWork(
            DISCONNECTION_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            disconnectionWorkRequest
        )
    }
}
