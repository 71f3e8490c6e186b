/*
 * Loads and shows interstitial ads per unit id when the caller asks, with no automatic reload.
 * load posts loadImpl to the UI thread, which creates or reuses the unit's entry and reports
 * through the load callback. showLoaded posts showLoadedImpl, which checks that entry and shows
 * its ad. Once the ad fails to show or is dismissed, the entry is reset, so a new load is needed
 * before the next show.
 */
package com.dorvino.android.ad.admob

import android.app.Activity
import android.content.Context
import com.dorvino.android.ad.AdLoadCallback
import com.dorvino.android.ad.AdShowCallback
import com.facebook.react.bridge.UiThreadUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import timber.log.Timber

class InterstitialAdManager(manager: AdMobManager) : BaseAdManager(manager) {
  /**
   * Ad state per unit id, touched only from tasks posted to the UI thread.
   */
  private val ads: MutableMap<String, InterstitialAdData> =
    mutableMapOf()

  fun showLoaded(adUnitId: String, activity: Activity, callback: AdShowCallback) {
    UiThreadUtil.runOnUiThread { showLoadedImpl(adUnitId, activity, callback) }
  }

  fun load(context: Context, adUnitId: String, callback: AdLoadCallback) {
    UiThreadUtil.runOnUiThread { loadImpl(context, adUnitId, callback) }
  }

  private fun showLoadedImpl(adUnitId: String, activity: Activity, callback: AdShowCallback) {
    Timber.d("Show loaded interstitial ad for unit id $adUnitId")
    if (!adMobManager.initialized.get()) {
      Timber.d("Not initialized")
      callback.onError("E_SHOW_ERROR", "Not initialized")
      return
    }
    val data = ads[adUnitId]
    if (data == null) {
      Timber.d("Failed to find interstitial ad unit id $adUnitId")
      callback.onError("E_SHOW_ERROR", "Failed to find interstitial ad unit id $adUnitId")
      return
    }
    if (data.loading) {
      Timber.d("Interstitial ad is loading")
      callback.onError("E_SHOW_ERROR", "Interstitial ad is loading")
      return
    }
    if (data.ad == null) {
      Timber.d("Interstitial ad is not loaded")
      callback.onError("E_SHOW_ERROR", "Interstitial ad is not loaded")
      return
    }
    // Set before show so the caller hears of showing, dismissal, failure and clicks; each callback
    // fires before the entry is reset.
    data.ad!!.fullScreenContentCallback = object : FullScreenContentCallback() {
      override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        Timber.d("Failed to show interstitial ad; ${adError.formattedString()}")
        callback.onError("E_SHOW_ERROR", adError.formattedString())
        data.reset()
      }

      override fun onAdShowedFullScreenContent() {
        Timber.d("Interstitial ad shown")
        callback.onShowed()
      }

      override fun onAdDismissedFullScreenContent() {
        Timber.d("Interstitial ad dismissed")
        callback.onDismissed()
        data.reset()
      }

      override fun onAdImpression() {
        Timber.d("Interstitial ad impression")
      }

      override fun onAdClicked() {
        Timber.d("Interstitial ad clicked")
        callback.onClicked()
      }
    }
    data.ad!!.show(activity)
  }

  private fun loadImpl(context: Context, adUnitId: String, callback: AdLoadCallback) {
    Timber.d("Load interstitial ad for unit id $adUnitId")
    if (!adMobManager.initialized.get()) {
      Timber.d("Not initialized")
      callback.onError("E_LOAD_ERROR", "Not initialized")
      return
    }
    // The entry is created on the first load request, so show fails for unit ids that were never
    // loaded.
    val data = ads.getOrPut(adUnitId, ::InterstitialAdData)
    if (data.loading) {
      Timber.d("Interstitial ad is loading")
      callback.onError("E_SHOW_ERROR", "Interstitial ad is loading")
      return
    }
    // A still-valid ad is reused, and the caller gets onLoaded without a new request.
    if (data.isValid) {
      Timber.d("Interstitial ad is valid")
      callback.onLoaded()
      return
    }
    // Clears an expired ad and old error, then marks the entry as loading so overlapping calls are
    // turned away above.
    data.reset()
    data.loading = true
    InterstitialAd.load(context, adUnitId, AdRequest.Builder().build(),
      object : InterstitialAdLoadCallback() {
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
          val now = System.currentTimeMillis()
          Timber.d("Interstitial ad loaded")
          val expirationDuration = getExpirationDuration(interstitialAd.responseInfo)
          // reset clears the loading flag. The stored expiry is only checked through isValid on a
          // later load, because nothing removes the ad when that time passes.
          data.reset()
          data.ad = interstitialAd
          data.expirationTime = now + expirationDuration
          callback.onLoaded()
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
          Timber.d("Failed to load interstitial ad; ${loadAdError.formattedString()}")
          // ad stays null from the reset before the request, so show reports not loaded until a
          // later load succeeds.
          data.loading = false
          data.error = loadAdError
          callback.onError("E_LOAD_ERROR", loadAdError.formattedString())
        }
      })
  }
}
