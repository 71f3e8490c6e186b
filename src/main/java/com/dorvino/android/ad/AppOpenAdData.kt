/*
 * Mutable state for one ad unit: loaded ad, last load error, loading flag, expiry timer handler
 * and backoff index.
 */
package com.dorvino.android.ad

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.concurrent.TimeUnit

class AppOpenAdData {
    var ad: AppOpenAd? = null
    var error: LoadAdError? = null
    var loading = false
    var handler = Handler(Looper.getMainLooper())
    var loadDelayIndex = 0

    /**
     * Caps the index at the last entry, so loadDelay stays in range.
     */
    fun tryIncLoadDelayIndex() {
        if (loadDelayIndex < loadDelays.size - 1) {
            loadDelayIndex++
        }
    }

    /**
     * Also cancels every pending post on handler, including the expiry timer.
     */
    fun reset() {
        ad = null
        loading = false
        error = null
        loadDelayIndex = 0
        handler.removeCallbacksAndMessages(null)
    }

    val loadDelay: Long
        get() = loadDelays[loadDelayIndex]

    companion object {
        private val loadDelays = listOf(5L, 10L, 15L).map {
            TimeUnit.MINUTES.toMillis(it)
        }
    }
}
