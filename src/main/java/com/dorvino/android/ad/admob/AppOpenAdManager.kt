/*
 * Keeps one app open ad per unit id and refreshes it without further calls from the caller. A
 * successful load stores the ad with an expiry time and posts a task that drops it and reloads
 * when that time passes. A failed load schedules a retry after the entry's delay. showLoaded
 * checks the entry and shows its ad, and dismissal or a failure to show clears it and requests a
 * new load. Each reload goes through tryLoad or tryScheduleLoading, so adManager.canLoadAppOpenAd
 * can stop the cycle.
 */
package com.dorvino.android.ad.admob

import android.app.Activity
import android.content.Context
import com.dorvino.android.ad.AdManager
import com.dorvino.android.ad.AdShowCallback
import com.facebook.react.bridge.UiThreadUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import timber.log.Timber

class AppOpenAdManager(adMobManager: AdMobManager, private val adManager: AdManager) :
  BaseAdManager(adMobManager) {
  private val ads: MutableMap<String, AppOpenAdData> =
    mutableMapOf()

  /**
   * True only when an entry exists, holds an ad and its expiry time has not passed; an unknown
   * unit id gives false.
   */
  fun isLoaded(adUnitId: String): Boolean {
    val data = ads[adUnitId]
    return data?.isValid ?: false
  }

  fun showLoaded(context: Context, adUnitId: String, activity: Activity, callback: AdShowCallback) {
    UiThreadUtil.runOnUiThread { showLoadedImpl(context, adUnitId, activity, callback) }
  }

  private fun load(context: Context, adUnitId: String) {
    UiThreadUtil.runOnUiThread { loadImpl(context, adUnitId) }
  }

  private fun loadImpl(context: Context, adUnitId: String) {
    Timber.d("Load app open ad for unit id $adUnitId")
    if (!adMobManager.initialized.get()) {
      Timber.d("Not initialized")
      return
    }
    // getOrPut creates the entry on the first load, so later show calls find it even if this load
    // fails.
    val data = ads.getOrPut(adUnitId, ::AppOpenAdData)
    if (data.loading) {
      Timber.d("App open ad is loading")
      return
    }
    if (data.isValid) {
      Timber.d("App open ad is valid")
      return
    }
    // Clears any stale ad and old error before the new request, then marks the entry as loading so
    // overlapping calls return early above.
    data.reset()
    data.loading = true
    AppOpenAd.load(context, adUnitId, AdRequest.Builder().build(), 1,
      object : AppOpenAd.AppOpenAdLoadCallback() {
        override fun onAdLoaded(appOpenAd: AppOpenAd) {
          val now = System.currentTimeMillis()
          Timber.d("App open ad loaded")
          val expirationDuration = getExpirationDuration(appOpenAd.responseInfo)
          // reset also clears the loading flag before the new ad and expiry are stored; for
          // example, now 1000 with a duration of 3600000 gives expirationTime 3601000.
          data.reset()
          data.ad = appOpenAd
          data.expirationTime = now + expirationDuration
          // Drop the ad and load a fresh one once it expires
          data.handler.postDelayed({
            Timber.d("App open ad expired")
            data.reset()
            tryLoad(context, adUnitId)
          }, expirationDuration)
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
          Timber.d("Failed to load app open ad; ${loadAdError.formattedString()}")
          data.loading = false
          data.error = loadAdError
          // tryIncLoadDelayIndex runs before data.loadDelay is read, so the retry waits for the
          // delay that follows that step.
          data.tryIncLoadDelayIndex()
          tryScheduleLoading(context, adUnitId, data.loadDelay)
        }
      })
  }

  private fun showLoadedImpl(context: Context, adUnitId: String, activity: Activity, callback: AdShowCallback) {
    Timber.d("Show loaded app open ad for unit id $adUnitId")
    if (!adMobManager.initialized.get()) {
      Timber.d("Not initialized")
      callback.onError("E_SHOW_ERROR", "Not initialized")
      return
    }
    val data = ads[adUnitId]
    if (data == null) {
      Timber.d("Failed to find app open ad unit id $adUnitId")
      callback.onError("E_SHOW_ERROR", "Failed to find app open ad unit id $adUnitId")
      return
    }
    if (data.loading) {
      Timber.d("App open ad is loading")
      callback.onError("E_SHOW_ERROR", "App open ad is loading")
      return
    }
    if (data.ad == null) {
      Timber.d("App open ad is not loaded")
      callback.onError("E_SHOW_ERROR", "App open ad is not loaded")
      return
    }
    // The callback is set before show so the caller hears each outcome; on failure and on
    // dismissal the entry is reset before a reload is requested.
    data.ad!!.fullScreenContentCallback = object : FullScreenContentCallback() {
      override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        Timber.d("Failed to show app open ad; ${adError.formattedString()}")
        data.reset()
        callback.onError("E_SHOW_ERROR", adError.formattedString())
        tryLoad(context, adUnitId)
      }

      override fun onAdShowedFullScreenContent() {
        Timber.d("App open ad shown")
        callback.onShowed()
      }

      override fun onAdDismissedFullScreenContent() {
        Timber.d("App open ad dismissed")
        data.reset()
        callback.onDismissed()
        tryLoad(context, adUnitId)
      }

      override fun onAdImpression() {
        Timber.d("App open ad impression")
      }
    }
    data.ad!!.show(activity)
  }

  private fun tryLoad(context: Context, adUnitId: String) {
    if (adManager.canLoadAppOpenAd(adUnitId)) {
      UiThreadUtil.runOnUiThread { load(context, adUnitId) }
    } else {
      Timber.d("Can't load app open ad for unit id $adUnitId")
    }
  }

  /**
   * Public way to start the cycle, also used for retries; the default delay of 0 posts tryLoad
   * without waiting.
   */
  fun tryScheduleLoading(context: Context, adUnitId: String, delay: Long = 0L) {
    if (adManager.canLoadAppOpenAd(adUnitId)) {
      scheduleLoadingAppOpenAd(context, adUnitId, delay)
    } else {
      Timber.d("Can't schedule loading app open ad for unit id $adUnitId")
    }
  }

  private fun scheduleLoadingAppOpenAd(context: Context, adUnitId: String, delay: Long) {
    // tryLoad checks canLoadAppOpenAd again when the delayed task runs, so a change made during
    // the delay still applies.
    UiThreadUtil.runOnUiThread({ tryLoad(context, adUnitId) }, delay)
  }
}
