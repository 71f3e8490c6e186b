/*
 * Runs the VPN as an Android foreground service that turns intent actions into calls on a
 * RenvoVelManager built from Koin-provided dependencies. Callers go through start, which builds
 * the intent from a VpnCommand. onStartCommand matches the action name against VpnCommand.Name and
 * reads most payloads from VpnPreferencesStorage, but the access-token request takes its values
 * from intent extras. State changes come back through onStateChanges, which emits a React event,
 * refreshes the foreground notification and, on the free tariff, schedules a delayed disconnection
 * with WorkManager. LocalStorage records whether the service is active and when it started.
 */
package com.valtavo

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
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.facebook.react.bridge.ReadableMap
import com.valtavo.channel.ReactEvent
import com.valtavo.channel.ReactEventEmitter
import com.valtavo.storage.LocalStorage
import com.valtavo.storage.VpnPreferencesStorage
import com.valtavo.utils.toWritableMap
import com.valtavo.vpn.DisconnectionWorker
import com.valtavo.vpn.VpnFileDescriptorProvider
import com.valtavo.vpn.VpnNotificationManager
import com.valtavo.vpn.command.VpnCommand
import com.valtavo.vpn.command.VpnCommand.Name
import com.valtavo.vpn.core.RenvoVel
import com.valtavo.vpn.core.entity.RenvoVelError
import com.valtavo.vpn.core.entity.RenvoVelListener
import com.valtavo.vpn.core.entity.RenvoVelState
import com.valtavo.vpn.core.listener.TimberRenvoVelListener
import com.valtavo.vpn.core.listener.RenvoVelEventListenerEmitter
import com.valtavo.vpn.core.listener.RenvoVelManager
import org.koin.android.ext.android.get
import timber.log.Timber
import java.util.concurrent.TimeUnit

class VpnServer : VpnService() {

    /**
     * These are resolved from Koin when the service object is constructed, before onCreate runs.
     */
    private val eventEmitter: ReactEventEmitter = get()
    private val storage: VpnPreferencesStorage = get()
    private val localStorage: LocalStorage = get()
    private val packageConfig: PackageConfig = get()

    private val renvoVel: RenvoVel = get()
    private val fileDescriptorProvider = VpnFileDescriptorProvider(this)

    /**
     * State changes are routed to onStateChanges, while the listener list sends the same events to
     * Timber logging and to the React event emitter.
     */
    private val vpnManager: RenvoVelManager = RenvoVelManager(
        renvoVel,
        fileDescriptorProvider,
        storage,
        localStorage,
        this::onStateChanges,
        listOf<RenvoVelListener>(TimberRenvoVelListener(), RenvoVelEventListenerEmitter(eventEmitter)))

    private val vpnNotificationManager = VpnNotificationManager(this, packageConfig)

    /**
     * This is a getter, so each use looks up the WorkManager instance through the application
     * context.
     */
    private val workManager: WorkManager
        get() = WorkManager.getInstance(applicationContext)

    /**
     * There is one request per service instance. With the KEEP policy in processDisconnection, a
     * repeated Started state while the work is still pending leaves the first six-hour schedule in
     * place.
     */
    private val disconnectionWorkRequest = OneTimeWorkRequest.Builder(DisconnectionWorker::class.java)
        .setInitialDelay(6, TimeUnit.HOURS).build()

    override fun onCreate() {
        super.onCreate()

        // The service must enter the foreground promptly after startForegroundService, so this
        // runs before any other setup.
        showForegroundNotification()
        localStorage.setServiceActive(true)
        localStorage.setServiceStartTime(System.currentTimeMillis())
    }

    override fun onDestroy() {
        super.onDestroy()
        localStorage.setServiceActive(false)
        // A start time of 0 is written together with the inactive flag.
        localStorage.setServiceStartTime(0)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This repeats on every command, so the notification reflects the manager's current state.
        showForegroundNotification()
        // A null intent or an unmatched action falls back to UNKNOWN. For example, action "STOP"
        // maps to Name.STOP, and a sticky restart with a null intent reaches the UNKNOWN branch.
        when (VpnCommand.Name.values().find { it.name == intent?.action } ?: Name.UNKNOWN) {
            // A start request entity must already be stored, or the !! throws.
            Name.START_VPN -> vpnManager.start(storage.startRequestEntity!!)
            Name.REQUEST_ACCESS_TOKEN -> requestAccessToken(intent?.extras)
            Name.STOP -> {
                vpnManager.stop()
                // "vpn" equals DISCONNECTION_WORK_NAME, so this cancels any pending free-tariff
                // disconnection.
                workManager.cancelUniqueWork("vpn")
            }
            Name.SEND_STATE -> vpnManager.resendState()
            Name.APP_CHANGES -> restart()
            Name.PROXY_CHANGES -> restart()
            Name.PORTS_CHANGES -> {
                storage.portsChangesEntity?.let { vpnManager.onPortsChanges(it) }
            }
            Name.ACL_CHANGES -> {
                storage.aclChangesEntity?.let { vpnManager.onAclChanges(it) }
            }
            Name.STOP_SERVICE -> {
                stopSelf()
            }
            Name.UNKNOWN -> {
                Timber.w(
                    "onStartCommand(): received unknown action from intent.action = ${intent?.action}")
            }
        }

        // START_STICKY lets the system recreate the service after it is killed, and that
        // redelivery carries a null intent.
        return START_STICKY
    }

    override fun onRevoke() {
        vpnManager.stop()
    }

    /**
     * All four strings are required, and if any one is missing the request is dropped without a
     * log.
     */
    private fun requestAccessToken(bundle: Bundle?) {
        if (bundle == null) {
            return
        }

        val apiVersion = bundle.getString("apiVersion") ?: return
        val destination = bundle.getString("destination") ?: return
        val userAgent = bundle.getString("userAgent") ?: return
        val credentials = bundle.getString("credentials") ?: return
        val assets = applicationContext.resources.assets

        vpnManager.requestAccessToken(apiVersion, destination, userAgent, credentials, assets)
    }

    private fun restart() {
        // The stored start request is refreshed first. If no entity is stored afterwards, nothing
        // is restarted.
        storage.tryUpdateStartRequestEntity()
        storage.startRequestEntity?.let { vpnManager.restart(it) }
    }

    private fun showForegroundNotification() {
        // Notification channels exist only from API 26. Creating a channel with an existing id
        // does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    "main", "Main application notifications", NotificationManager.IMPORTANCE_DEFAULT)
            ContextCompat.getSystemService(this, NotificationManager::class.java)!!
                .createNotificationChannel(channel)
        }

        startForeground(
            FOREGROUND_NOTIFICATION_ID,
            vpnNotificationManager.buildNotification(vpnManager.state, null).build()
        )
    }

    private fun onStateChanges(type: RenvoVelState, error: RenvoVelError?) {
        eventEmitter.sendEvent(
            ReactEvent(
                name = "onVpnStateChanges",
                params = mapOf("state" to type::class.simpleName, "error" to error?.toErrorBody())
                    .toWritableMap() as ReadableMap
            )
        )

        val notification = vpnNotificationManager.buildNotification(type, error).build()
        // This reuses the foreground id, so it replaces the current foreground notification
        // instead of adding another.
        vpnNotificationManager.show(FOREGROUND_NOTIFICATION_ID, notification)

        processDisconnection(type)
    }

    // On the free tariff a started connection is scheduled to be dropped after a delay.
    private fun processDisconnection(type: RenvoVelState) {
        if (type !is RenvoVelState.Started) {
            return
        }

        if (storage.tariffId != "free") {
            return
        }

        workManager.enqueueUniqueWork(
            DISCONNECTION_WORK_NAME, ExistingWorkPolicy.KEEP, disconnectionWorkRequest)
    }

    companion object {
        const val DISCONNECTION_WORK_NAME = "vpn"
        const val FOREGROUND_NOTIFICATION_ID = 414
        const val CHANNEL_ID = "main"

        fun isRunning(context: Context): Boolean {
            // Returns true when any running service reported by ActivityManager has this class's
            // name.
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            return manager.getRunningServices(Integer.MAX_VALUE).any {
                VpnServer::class.java.name == it.service.className
            }
        }

        fun start(context: Context, command: VpnCommand) {
            val intent = command.createIntent(context)

            // On API 26 and later the started service must call startForeground, which onCreate
            // and onStartCommand both do.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                Timber.d("start: service %s", intent.action)
                context.startService(intent)
            }
        }
    }
}
