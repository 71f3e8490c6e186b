/*
 * Keeps one rewarded ad slot per ad unit id. It loads an ad, reports whether it is ready and shows
 * it. load and showLoaded post to the UI thread, and their Impl methods call the Google Mobile Ads
 * SDK and report through the caller's callback. isLoaded reads the map directly from whatever
 * thread calls it. loadImpl marks a slot loading and the SDK callback fills it. showLoadedImpl
 * shows the stored ad, forwards the reward event, and resets the slot after dismissal or a failed
 * show.
 */
package com.valtavo.ad.admob

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.UiThreadUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.valtavo.ad.AdLoadCallback
import timber.log.Timber
import java.util.Collections

class RewardedAdManager(
    manager: AdMobManager,
) : BaseAdManager(manager) {

    /**
     * Wrapped with Collections.synchronizedMap, so each single get or put takes the map's lock.
     * isLoaded reads it from the caller's thread, while the other methods reach it from the UI
     * thread.
     */
    private val ads: MutableMap<String, RewardedAdData> = Collections.synchronizedMap(mutableMapOf())

    /**
     * Returns true only when a slot exists and its isValid is true. An unknown unit id gives false
     * rather than null.
     */
    fun isLoaded(adUnitId: String): Boolean {
        val data = ads[adUnitId]
        return data?.isValid ?: false
    }

    fun showLoaded(adUnitId: String, activity: Activity, callback: RewardedAdShowCallback) {
        UiThreadUtil.runOnUiThread {
            showLoadedImpl(adUnitId, activity, callback)
        }
    }

    fun load(context: Context, adUnitId: String, callback: AdLoadCallback) {
        UiThreadUtil.runOnUiThread {
            loadImpl(context, adUnitId, callback)
        }
    }

    /**
     * Fails with E_SHOW_ERROR when the SDK is not initialized, the unit has no slot, a load is
     * running, or no ad is stored, checked in that order.
     */
    private fun showLoadedImpl(adUnitId: String, activity: Activity, callback: RewardedAdShowCallback) {
        Timber.d("Show loaded rewarded ad for unit id $adUnitId")

        if (!adMobManager.initialized.get()) {
            Timber.d("Not initialized")
            callback.onError("E_SHOW_ERROR", "Not initialized")
            return
        }

        val data = ads[adUnitId]
        if (data == null) {
            Timber.d("Failed to find rewarded ad unit id $adUnitId")
            callback.onError("E_SHOW_ERROR", "Failed to find rewarded ad unit id $adUnitId")
            return
        }

        if (data.loading) {
            Timber.d("Rewarded ad is loading")
            callback.onError("E_SHOW_ERROR", "Rewarded ad is loading")
            return
        }

        val ad = data.ad
        if (ad == null) {
            Timber.d("Rewarded ad is not loaded")
            callback.onError("E_SHOW_ERROR", "Rewarded ad is not loaded")
            return
        }

        // Attached before show() so that every event reaches the caller. Dismissal and show
        // failure both reset the slot, which forces a fresh load before the next show.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Timber.d("Failed to show rewarded ad; ${adError.formattedString()}")
                callback.onError("E_SHOW_ERROR", adError.formattedString())
                data.reset()
            }

            override fun onAdShowedFullScreenContent() {
                Timber.d("Rewarded ad shown")
                callback.onShowed()
            }

            override fun onAdDismissedFullScreenContent() {
                Timber.d("Rewarded ad dismissed")
                callback.onDismissed()
                data.reset()
            }

            override fun onAdImpression() {
                Timber.d("Rewarded ad impression")
            }

            override fun onAdClicked() {
                Timber.d("Rewarded ad clicked")
                callback.onClicked()
            }
        }

        // onEarnedReward comes only from this reward listener, separate from the show, dismiss and
        // click events handled above.
        ad.show(activity) { item ->
            Timber.d("Rewarded ad user earned reward")
            callback.onEarnedReward()
        }
    }

    /**
     * An in-flight load is rejected, and a still-valid ad answers onLoaded at once with no new SDK
     * request.
     */
    private fun loadImpl(context: Context, adUnitId: String, callback: AdLoadCallback) {
        Timber.d("Load rewarded ad for unit id $adUnitId")

        if (!adMobManager.initialized.get()) {
            Timber.d("Not initialized")
            callback.onError("E_LOAD_ERROR", "Not initialized")
            return
        }

        val data = ads.getOrPut(adUnitId) { RewardedAdData() }
        if (data.loading) {
            Timber.d("Rewarded ad is loading")
            callback.onError("E_SHOW_ERROR", "Rewarded ad is loading")
            return
        }

        if (data.isValid) {
            Timber.d("Rewarded ad is valid")
            callback.onLoaded()
            return
        }

        // The slot is cleared and then flagged loading before the request, so overlapping calls
        // are turned away until a result comes back.
        data.reset()
        data.loading = true
        RewardedAd.load(
            context,
            adUnitId,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    // Expiry is measured from arrival. For example, currentTime 2,000,000 ms plus
                    // a duration of 600,000 ms stores expirationTime 2,600,000.
                    val currentTime = System.currentTimeMillis()
                    Timber.d("Rewarded ad loaded")
                    val expirationDuration = getExpirationDuration(ad.responseInfo)
                    data.reset()
                    data.ad = ad
                    data.expirationTime = currentTime + expirationDuration
                    callback.onLoaded()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Timber.d("Failed to load rewarded ad; ${error.formattedString()}")
                    // Dropping the loading flag allows a retry, and the stored error stays on the
                    // slot for later inspection.
                    data.loading = false
                    data.error = error
                    callback.onError("E_LOAD_ERROR", error.formattedString())
                }
            },
        )
    }
}
