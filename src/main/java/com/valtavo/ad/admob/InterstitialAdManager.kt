/*
 * Keeps one interstitial ad slot per ad unit id, so callers can load an ad and later show it. The
 * public load and showLoaded only post work to the UI thread. The Impl methods run the checks,
 * call the Google Mobile Ads SDK and report back through the caller's callback. Slot state lives
 * in the ads map: loadImpl creates the slot and marks it loading, the SDK load callback stores the
 * ad or error, and showLoadedImpl reads the slot and clears it after dismissal or a failed show.
 */
package com.valtavo.ad.admob

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.UiThreadUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.valtavo.ad.AdLoadCallback
import com.valtavo.ad.AdShowCallback
import timber.log.Timber

class InterstitialAdManager(
    manager: AdMobManager,
) : BaseAdManager(manager) {

    /**
     * Entries are keyed by ad unit id and never removed. reset() clears a slot's contents but
     * leaves it in the map, so a later load reuses the same object.
     */
    private val ads: MutableMap<String, InterstitialAdData> = mutableMapOf()

    /**
     * Posting to the UI thread means every read and write of ads made through this class happens
     * on that one thread.
     */
    fun showLoaded(adUnitId: String, activity: Activity, callback: AdShowCallback) {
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
     * Fails with E_SHOW_ERROR, checked in this order: SDK not initialized, unit never loaded, load
     * still running, or no ad stored. The content callback is attached and the ad shown only when
     * every check passes.
     */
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

        val ad = data.ad
        if (ad == null) {
            Timber.d("Interstitial ad is not loaded")
            callback.onError("E_SHOW_ERROR", "Interstitial ad is not loaded")
            return
        }

        // The callback is set before show() so that no event is missed. Both dismissal and a
        // failed show reset the slot, so a shown ad cannot be shown twice and the unit must be
        // loaded again.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {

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

        ad.show(activity)
    }

    /**
     * A load already in flight is rejected, and a still-valid ad is reported as loaded without a
     * new request, so repeated calls do not stack requests for one unit.
     */
    private fun loadImpl(context: Context, adUnitId: String, callback: AdLoadCallback) {
        Timber.d("Load interstitial ad for unit id $adUnitId")

        if (!adMobManager.initialized.get()) {
            Timber.d("Not initialized")
            callback.onError("E_LOAD_ERROR", "Not initialized")
            return
        }

        val data = ads.getOrPut(adUnitId) { InterstitialAdData() }
        if (data.loading) {
            Timber.d("Interstitial ad is loading")
            callback.onError("E_SHOW_ERROR", "Interstitial ad is loading")
            return
        }

        if (data.isValid) {
            Timber.d("Interstitial ad is valid")
            callback.onLoaded()
            return
        }

        // The slot is cleared first to drop any stale ad or old error. Setting loading before the
        // request makes overlapping calls hit the check above until the SDK answers.
        data.reset()
        data.loading = true
        InterstitialAd.load(
            context,
            adUnitId,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // The time is read first so expiry counts from when the ad arrived. For
                    // example, arriving at 1,000,000 ms with a duration of 3,600,000 ms gives
                    // expirationTime 4,600,000.
                    val currentTime = System.currentTimeMillis()
                    Timber.d("Interstitial ad loaded")
                    val expirationDuration = getExpirationDuration(ad.responseInfo)
                    // data is the slot captured in loadImpl, so the result lands in the map entry
                    // without another lookup.
                    data.reset()
                    data.ad = ad
                    data.expirationTime = currentTime + expirationDuration
                    callback.onLoaded()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Timber.d("Failed to load interstitial ad; ${error.formattedString()}")
                    // Clearing loading lets the next load call retry, and the error is kept on the
                    // slot.
                    data.loading = false
                    data.error = error
                    callback.onError("E_LOAD_ERROR", error.formattedString())
                }
            },
        )
    }
}
