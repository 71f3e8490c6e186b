/*
 * Asks the user for VPN consent from React Native. request succeeds at once when
 * VpnService.prepare returns no intent. Otherwise it stores the callbacks in a Helper, which
 * registers this object as an activity listener, and launches the system dialog. onActivityResult
 * then runs the matching callback, and reset unregisters the listener and drops the Helper.
 */
package com.module.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReactContext
import java.lang.ref.WeakReference
import timber.log.Timber

private const val REQUEST_CODE: Int = 1000

object VpnPermissionRequestHandler : BaseActivityEventListener() {

    private var helper: Helper? = null

    fun request(context: ReactContext, onSuccessResult: () -> Unit, onErrorResult: () -> Unit) {
        val requestIntent = VpnService.prepare(context)
        if (requestIntent == null) {
            onSuccessResult()
        } else {
            val activity = context.currentActivity
            if (activity == null) {
                onErrorResult()
                return
            }
            // Holds one pending request, so a new call replaces the callbacks of an earlier one;
            // the context is weakly referenced so that the listener does not keep it alive.
            helper = Helper(WeakReference(context), onSuccessResult, onErrorResult)
            try {
                activity.startActivityForResult(requestIntent, REQUEST_CODE)
            } catch (exception: Exception) {
                Timber.e(exception)
                onErrorResult()
                reset()
            }
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) {
            return
        }
        // Result codes other than OK or CANCELED call neither callback but still clear the
        // request.
        when (resultCode) {
            Activity.RESULT_OK -> helper?.invokeOnSuccessResult()
            Activity.RESULT_CANCELED -> helper?.invokeOnErrorResult()
        }
        reset()
    }

    fun reset() {
        helper?.reset()
        helper = null
    }

    private class Helper(
        var context: WeakReference<ReactContext>,
        var onSuccessResult: () -> Unit,
        var onErrorResult: () -> Unit,
    ) {
        init {
            context.get()?.addActivityEventListener(VpnPermissionRequestHandler)
        }

        fun reset() {
            context.get()?.removeActivityEventListener(VpnPermissionRequestHandler)
        }

        fun invokeOnSuccessResult() {
            onSuccessResult()
        }

        fun invokeOnErrorResult() {
            onErrorResult()
        }
    }
}
