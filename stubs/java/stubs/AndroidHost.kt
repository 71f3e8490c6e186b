package stubs

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.module.vpn.VpnServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * Stand-in for what Android itself does around the program, on Robolectric: WorkManager's start-up
 * as the app's merged manifest would do it, a launcher activity in front, each intent started for
 * VpnServer delivered to the one service instance (listed as running while it lives), and the
 * answer to the VPN consent dialog.
 */
class AndroidHost(private val app: Application) {
    /** The app's launcher activity, in front. */
    val activity: Activity

    private var service: ServiceController<VpnServer>? = null
    private var startId = 0

    init {
        // WorkManager's own test start-up: work runs at once when its delay is declared met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val launcher = ComponentName(app, HostActivity::class.java)
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(
                launcher,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        ShadowVpnService.setPrepareResult(null)
    }

    /** The running VpnServer, or null. */
    val vpnServer: VpnServer? get() = service?.get()

    /**
     * Runs the main looper and hands every service intent started meanwhile to VpnServer, until
     * none is left. A service that stopped itself is destroyed.
     */
    fun deliver() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(VpnServer::class.java, intent).create()
            if (service == null) setRunning(controller)
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                setRunning(null)
            }
        }
    }

    /** Makes VpnService.prepare ask for consent until the dialog is answered; it starts granted. */
    fun requireConsent() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
    }

    /**
     * Answers the consent dialog that the activity started: RESULT_OK when allowed, after which
     * prepare needs no consent, else RESULT_CANCELED.
     */
    fun answerConsent(reactContext: HostReactContext, allow: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        if (allow) ShadowVpnService.setPrepareResult(null)
        val result = if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED
        reactContext.onActivityResult(activity, request.requestCode, result, null)
    }

    private fun setRunning(controller: ServiceController<VpnServer>?) {
        service = controller
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setServices(
            listOfNotNull(controller).map {
                ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, VpnServer::class.java) }
            },
        )
    }
}

/** The app's launcher activity. */
class HostActivity : Activity()
