/*
 * Loads and shows app open ads, keeping one state object per ad unit id, reached on the main
 * thread. A load runs only after SDK initialization, and only while no ad is loading or still
 * valid. Success stores the ad and posts a reload at its expiry. Failure schedules a retry with a
 * growing delay. Dismissal or a failed show clears the unit's state and requests a fresh ad. Every
 * reload passes through tryLoad, which first asks AdManager.canLoadAppOpenAd.
 */
package com.valtavo.ad.admob

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.UiThreadUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.valtavo.ad.AdManager
import com.valtavo.ad.AdShowCallback
import timber.log.Timber

class AppOpenAdManager(adMobManager: AdMobManager, private val adManager: AdManager) : BaseAdManager(adMobManager) {

    private val ads = mutableMapOf<String, AppOpenAdData>()

    /**
     * A unit never loaded has no entry and reports false.
     */
    fun isLoaded(adUnitId: String) = ads[adUnitId]?.isValid ?: false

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
        // The entry is created on the first load attempt, so showLoaded reports "Failed to find"
        // for units that were never loaded.
        val data = ads.getOrPut(adUnitId) { AppOpenAdData() }
        if (data.loading) {
            Timber.d("App open ad is loading")
            return
        }
        if (data.isValid) {
            Timber.d("App open ad is valid")
            return
        }
        // Clears any stale ad, error and pending expiry callback before the new request; the retry
        // delay index is kept, so the delay grows over failed loads.
        val loadDelayIndex = data.loadDelayIndex
        data.reset()
        data.loadDelayIndex = loadDelayIndex
        data.loading = true
        AppOpenAd.load(context, adUnitId, AdRequest.Builder().build(),
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    // The time is read before anything else runs, so the expiry counts from the
                    // moment of load.
                    val currentTime = System.currentTimeMillis()
                    Timber.d("App open ad loaded")
                    val expirationDuration = getExpirationDuration(appOpenAd.responseInfo)
                    // Also clears the loading flag and error, returns the retry delay to its first
                    // step, and drops any pending retry callback.
                    data.reset()
                    data.ad = appOpenAd
                    data.expirationTime = currentTime + expirationDuration
                    // For example, an ad served by the AdMob adapter is reloaded after 4 hours.
                    // Any later reset, such as after dismissal, cancels this callback.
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
                    // The step is raised before loadDelay is read, so the first failure retries
                    // after 10 minutes.
                    data.tryIncLoadDelayIndex()
                    tryScheduleLoading(context, adUnitId, data.loadDelay)
                }
            })
    }

    private fun showLoadedImpl(context: Context, adUnitId: String, activity: Activity, callback: AdShowCallback) {
        Timber.d("Show loaded app open ad for unit id $adUnitId")
        if (!adMobManager.initialized.get()) {
            Timber.d("Not initialized")
            callback.onError(SHOW_ERROR_CODE, "Not initialized")
            return
        }
        // A null entry means no load was ever attempted for this unit.
        val data = ads[adUnitId]
        if (data == null) {
            Timber.d("Failed to find app open ad unit id $adUnitId")
            callback.onError(SHOW_ERROR_CODE, "Failed to find app open ad unit id $adUnitId")
            return
        }
        if (data.loading) {
            Timber.d("App open ad is loading")
            callback.onError(SHOW_ERROR_CODE, "App open ad is loading")
            return
        }
        val ad = data.ad
        if (ad == null) {
            Timber.d("App open ad is not loaded")
            callback.onError(SHOW_ERROR_CODE, "App open ad is not loaded")
            return
        }
        // The callback is replaced on every show, so the events go to the caller of the latest
        // show.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Timber.d("Failed to show app open ad; ${adError.formattedString()}")
                // State is cleared before the caller is told, so a show that follows at once finds
                // no stale ad.
                data.reset()
                callback.onError(SHOW_ERROR_CODE, adError.formattedString())
                tryLoad(context, adUnitId)
            }

            override fun onAdShowedFullScreenContent() {
                Timber.d("App open ad shown")
                callback.onShowed()
            }

            // The shown ad cannot be used again, so the state is cleared and a new load is
            // requested.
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
        ad.show(activity)
    }

    /**
     * Both this method and load post to the UI thread, so the load runs two posts later.
     */
    internal fun tryLoad(context: Context, adUnitId: String) {
        if (adManager.canLoadAppOpenAd(adUnitId)) {
            UiThreadUtil.runOnUiThread { load(context, adUnitId) }
        } else {
            Timber.d("Can't load app open ad for unit id $adUnitId")
        }
    }

    /**
     * The check happens now, and tryLoad checks again when the delay ends.
     */
    fun tryScheduleLoading(context: Context, adUnitId: String, delay: Long = 0) {
        if (adManager.canLoadAppOpenAd(adUnitId)) {
            scheduleLoadingAppOpenAd(context, adUnitId, delay)
        } else {
            Timber.d("Can't schedule loading app open ad for unit id $adUnitId")
        }
    }

    private fun scheduleLoadingAppOpenAd(context: Context, adUnitId: String, delay: Long) {
        // Posts tryLoad to the UI thread after the given number of milliseconds.
        UiThreadUtil.runOnUiThread({ tryLoad(context, adUnitId) }, delay)
    }
}
