/*
 * Per-unit app open ad state. It adds a retry step for failed loads and a main-thread handler that
 * runs the expiry callback. reset clears the handler's pending work and returns to the first step.
 */
package com.valtavo.ad.admob

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.concurrent.TimeUnit

class AppOpenAdData : BaseAdData<AppOpenAd>() {
    var loadDelayIndex = 0

    val loadDelay get() = loadDelays[loadDelayIndex]

    var handler = Handler(Looper.getMainLooper())

    /**
     * Stops at the last step: the first failure moves 0 to 1 (10 minutes), and later failures stay
     * at 2 (15 minutes).
     */
    fun tryIncLoadDelayIndex() {
        if (loadDelayIndex < loadDelays.size - 1) {
            loadDelayIndex++
        }
    }

    override fun reset() {
        super.reset()
        loadDelayIndex = 0
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        // Retry delays after failed loads, in milliseconds
        private val loadDelays = listOf(5L, 10L, 15L).map { TimeUnit.MINUTES.toMillis(it) }
    }
}
