/*
 * Loads and shows AdMob rewarded ads, keeping one RewardedAdData entry per ad unit id in a
 * synchronized map. The public load and showLoaded methods move onto the UI thread and hand off to
 * loadImpl and showLoadedImpl, which report every outcome only through the callback passed in. A
 * unit has to be loaded before it can be shown: loadImpl creates and fills the entry, and
 * showLoadedImpl reads it and resets it once the ad is dismissed or fails to show. Both refuse to
 * run until the AdMob manager reports it is initialized.
 */
package com.dorvino.android.ad.admob

import android.app.Activity
import android.content.Context
import com.dorvino.android.ad.AdLoadCallback
import com.facebook.react.bridge.UiThreadUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import timber.log.Timber
import java.util.Collections

class RewardedAdManager(manager: AdMobManager) : BaseAdManager(manager) {
    /**
     * Keyed by ad unit id; it is synchronized because isLoaded reads it on the caller's thread
     * while load and show work on the UI thread.
     */
    private val ads = Collections.synchronizedMap(mutableMapOf<String, RewardedAdData>())

    /**
     * An unknown unit id reports false rather than failing.
     */
    fun isLoaded(adUnitId: String): Boolean = ads[adUnitId]?.isValid ?: false

    /**
     * Returns at once; the result reaches the callback later, from the UI thread.
     */
    fun showLoaded(adUnitId: String, activity: Activity, callback: RewardedAdShowCallback) =
        UiThreadUtil.runOnUiThread {
            showLoadedImpl(adUnitId, activity, callback)
        }

    fun load(context: Context, adUnitId: String, callback: AdLoadCallback) =
        UiThreadUtil.runOnUiThread {
            loadImpl(context, adUnitId, callback)
        }

    private fun showLoadedImpl(
        adUnitId: String,
        activity: Activity,
        callback: RewardedAdShowCallback
    ) {
        Timber.d("Show loaded rewarded ad for unit id $adUnitId")

        if (!adMobManager.initialized.get()) {
            Timber.d("Not initialized")
            callback.onError("E_SHOW_ERROR", "Not initialized")
            return
        }

        val adData = ads[adUnitId]

        if (adData == null) {
            Timber.d("Failed to find rewarded ad unit id $adUnitId")
            callback.onError("E_SHOW_ERROR", "Failed to find rewarded ad unit id $adUnitId")
            return
        }

        // A load still in flight counts as not ready, so the show is refused rather than waiting
        // for it.
        if (adData.loading) {
            Timber.d("Rewarded ad is loading")
            callback.onError("E_SHOW_ERROR", "Rewarded ad is loading")
            return
        }

        val ad = adData.ad

        if (ad == null) {
            Timber.d("Rewarded ad is not loaded")
            callback.onError("E_SHOW_ERROR", "Rewarded ad is not loaded")
            return
        }

        // Attached before show so no event is missed; the entry is reset when the ad is dismissed
        // or fails to show, while impressions are only logged.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(e: AdError) {
                Timber.d("Failed to show rewarded ad; ${e.formattedString()}")
                callback.onError("E_SHOW_ERROR", e.formattedString())
                adData.reset()
            }

            override fun onAdShowedFullScreenContent() {
                Timber.d("Rewarded ad shown")
                callback.onShowed()
            }

            override fun onAdDismissedFullScreenContent() {
                Timber.d("Rewarded ad dismissed")
                callback.onDismissed()
                adData.reset()
            }

            override fun onAdImpression() {
                Timber.d("Rewarded ad impression")
            }

            override fun onAdClicked() {
                Timber.d("Rewarded ad clicked")
                callback.onClicked()
            }
        }

        // The lambda is the reward listener and passes the earned reward on to the caller.
        ad.show(activity) {
            Timber.d("Rewarded ad user earned reward")
            callback.onEarnedReward()
        }
    }

    private fun loadImpl(context: Context, adUnitId: String, callback: AdLoadCallback) {
        Timber.d("Load rewarded ad for unit id $adUnitId")

        if (!adMobManager.initialized.get()) {
            Timber.d("Not initialized")
            callback.onError("E_LOAD_ERROR", "Not initialized")
            return
        }

        // The entry is created on the first load for a unit, which is what lets a later show find
        // it.
        val adData = ads.getOrPut(adUnitId) {
            RewardedAdData()
        }

        // A second load while one is running is rejected instead of starting a parallel request.
        if (adData.loading) {
            Timber.d("Rewarded ad is loading")
            callback.onError("E_SHOW_ERROR", "Rewarded ad is loading")
            return
        }

        // A still-valid entry is reported as loaded without a new request.
        if (adData.isValid) {
            Timber.d("Rewarded ad is valid")
            callback.onLoaded()
            return
        }

        // Old state is cleared and loading marked before the request starts, so repeat calls see
        // the load in flight.
        adData.reset()
        adData.loading = true

        RewardedAd.load(
            context,
            adUnitId,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    // Expiry counts from arrival: a load at 1000 ms with a 3600000 ms duration
                    // gives an expirationTime of 3601000 ms.
                    val loadTime = System.currentTimeMillis()
                    Timber.d("Rewarded ad loaded")
                    val expirationDuration = getExpirationDuration(ad.responseInfo)
                    adData.reset()
                    adData.ad = ad
                    adData.expirationTime = loadTime + expirationDuration
                    callback.onLoaded()
                }

                override fun onAdFailedToLoad(e: LoadAdError) {
                    Timber.d("Failed to load rewarded ad; ${e.formattedString()}")
                    // Loading is cleared so a later load is not refused as in flight; the error
                    // stays on the entry.
                    adData.loading = false
                    adData.error = e
                    callback.onError("E_LOAD_ERROR", e.formattedString())
                }
            }
        )
    }
}
