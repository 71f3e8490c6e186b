/*
 * Builds and posts the VPN status notification. buildNotification turns a RenvoVelState and an
 * optional RenvoVelError into a builder whose text comes from string resources, whose tap opens
 * the app, and whose single action sends a VpnCommand to the service through a PendingIntent. The
 * caller builds the Notification and passes it to show, which posts it under the given id. Title,
 * icon and accent color come from PackageConfig.
 */
package com.module.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.module.PackageConfig
import com.module.R
import com.module.vpn.command.VpnCommand
import com.renvovel.core.entity.RenvoVelError
import com.renvovel.core.entity.RenvoVelState
import timber.log.Timber

class VpnNotificationManager(
    private val context: Context,
    private val packageConfig: PackageConfig,
) {
    private val notificationManager by lazy {
        // Resolved on first use; the !! throws if the system service is unavailable.
        ContextCompat.getSystemService(context, NotificationManager::class.java)!!
    }

    /**
     * On Android O and later the command is delivered with getForegroundService, so the service
     * can start while the app is in the background; FLAG_UPDATE_CURRENT refreshes the extras of an
     * existing PendingIntent with the same request code.
     */
    private fun getPendingIntent(code: Int, intent: Intent) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            PendingIntent.getForegroundService(context, code, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        else PendingIntent.getService(context, code, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun createNotification(context: Context, body: String): NotificationCompat.Builder {

        // Tapping the notification launches the app's launcher activity.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context,
            0,
            context.packageManager.getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE,
        )

        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(packageConfig.vpnNotificationTitleRes))
            .setContentText(body)
            .setSmallIcon(packageConfig.notificationRes)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(ContextCompat.getColor(context, packageConfig.colorResId))
    }

    fun buildNotification(state: RenvoVelState, error: RenvoVelError?): NotificationCompat.Builder {
        // An error's text wins over the state's: with a non-null error, the state's translation is
        // ignored.
        val body: String = context.getString(error?.translation ?: state.translation)

        Timber.d("buildNotification: state = $state; error = $error; body = $body")
        return createNotification(context, body).also {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a second channel, so
                // this can run on every build.
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Main application notifications",
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
                notificationManager.createNotificationChannel(channel)
                it.setChannelId(channel.id)
            }
            // Stoppable states get a STOP action and all other states get a STOP_SERVICE action,
            // so exactly one action is added.
            if (state.isStoppable) {
                val stopCommand = VpnCommand.ByName(context, VpnCommand.Name.STOP)
                it.addAction(
                    NotificationCompat.Action(
                        null,
                        context.getString(R.string.stop),
                        getPendingIntent(STOP_REQUEST_CODE, stopCommand.createIntent(context)),
                    ),
                )
            } else {
                addStopServiceAction(it)
            }
            it.setGroup(GROUP_ID)
            it.setGroupSummary(true)
            it.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            it.setOnlyAlertOnce(false)
        }
    }

    /**
     * NotificationManager.notify replaces any notification already posted under the same id, so
     * repeated state changes update a single entry.
     */
    fun show(id: Int, notification: Notification) {
        notificationManager.notify(id, notification)
    }

    private fun addStopServiceAction(builder: NotificationCompat.Builder) {
        val stopServiceCommand = VpnCommand.ByName(context, VpnCommand.Name.STOP_SERVICE)
        builder.addAction(
            NotificationCompat.Action(
                null,
                context.getString(R.string.stop_service),
                getPendingIntent(STOP_SERVICE_REQUEST_CODE, stopServiceCommand.createIntent(context)),
            ),
        )
    }

    companion object {
        /**
         * The two request codes differ so that the stop and stop-service PendingIntents do not
         * overwrite each other.
         */
        const val STOP_REQUEST_CODE = 101
        const val STOP_SERVICE_REQUEST_CODE = 102
        const val CHANNEL_ID = "main"
        const val GROUP_ID = "state"
    }
}
