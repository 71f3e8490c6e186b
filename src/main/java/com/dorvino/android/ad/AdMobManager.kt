/*
 * Loads, caches and shows AdMob app open ads keyed by ad unit id, with one AppOpenAdData per unit
 * in appOpenAds. initialize must complete first: until the SDK's completion callback sets
 * initialized, loads are dropped and shows fail. Loads pass through tryLoadAppOpenAd, which asks
 * AdManager for permission, then loadAppOpenAd, whose callbacks either store the ad with an expiry
 * timer or schedule a backoff retry. showLoadedAppOpenAd reports show events to an AdCallback, and
 * on dismissal or a failed show it clears the unit and starts the next load.
 */
package com.dorvino.android.ad

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.UiThreadUtil
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import java.util.concurrent.TimeUnit
import timber.log.Timber

class AdMobManager(private val context: Context, private val adManager: AdManager) {
    private var initialized = false
    /**
     * Entries are only added, by getOrPut on a load attempt, so a missing entry means no load was
     * ever tried for that unit.
     */
    private val appOpenAds: MutableMap<String, AppOpenAdData> = mutableMapOf()

    fun initialize() {
        Timber.d("Initialize")
        MobileAds.initialize(context, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(initializationStatus: InitializationStatus) {
                initialized = true
                for ((adapterClass, status) in initializationStatus.adapterStatusMap) {
                    Timber.d(
                        "Ad adapter class: " + adapterClass
                                + ", state: " + status?.initializationState
                                + ", latency: " + status?.latency
                    )
                }
            }
        })
    }

    /**
     * False for an unknown unit and for one that is loading, failed, expired or finished showing,
     * since each of those leaves ad null.
     */
    fun isAppOpenAdLoaded(adUnitId: String): Boolean {
        return appOpenAds[adUnitId]?.ad != null
    }

    private fun loadAppOpenAd(adUnitId: String) {
        Timber.d("Load app open ad for unit id $adUnitId")

        if (!initialized) {
            Timber.d("Not initialized")
            return
        }

        val data = appOpenAds.getOrPut(adUnitId) { AppOpenAdData() }

        // Stops a second request while one is in flight and keeps a loaded ad that has not yet
        // been shown or expired.
        if (data.loading) {
            Timber.d("App open ad is loading")
            return
        }

        if (data.ad != null) {
            Timber.d("App open ad is loaded")
            return
        }

        // Clears the stale error and any pending expiry timer before the new request starts; the
        // backoff index is kept, so the delay grows over failed loads.
        val loadDelayIndex = data.loadDelayIndex
        data.reset()
        data.loadDelayIndex = loadDelayIndex
        data.loading = true

        val request = AdRequest.Builder().build()

        AppOpenAd.load(
            context, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    Timber.d("App open ad loaded")
                    // A null adapter name becomes an empty string, which is not in
                    // expirationTimeValues, so it falls back to the four-hour default.
                    val adapterClassName = ad.responseInfo.mediationAdapterClassName ?: ""
                    val expirationTime = expirationTimeValues[adapterClassName]
                        ?: DEFAULT_APP_OPEN_AD_EXPIRATION_TIME
                    // This reset also sets loadDelayIndex back to 0, so backoff starts over after
                    // a success, and cancels any older expiry timer before the new one is posted.
                    data.reset()
                    data.ad = ad
                    data.handler.postDelayed({
                        Timber.d("App open ad expired")
                        data.reset()
                        tryLoadAppOpenAd(adUnitId)
                    }, expirationTime)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Timber.d("Failed to load app open ad; ${error.formattedString()}")
                    data.loading = false
                    data.error = error
                    // From index 0, the first failure moves to 1 and retries after 10 minutes; the
                    // second and later failures stay at index 2, 15 minutes.
                    data.tryIncLoadDelayIndex()
                    // AdManager is asked both now and again when the delayed load runs.
                    tryScheduleLoadingAppOpenAd(adUnitId, data.loadDelay)
                }
            })
    }

    /**
     * Each failed guard below reports through callback.onError with SHOW_ERROR_CODE and returns
     * without showing.
     */
    fun showLoadedAppOpenAd(adUnitId: String, activity: Activity, callback: AdCallback) {
        Timber.d("Show loaded app open ad for unit id $adUnitId")

        if (!initialized) {
            Timber.d("Not initialized")
            callback.onError(SHOW_ERROR_CODE, "Not initialized")
            return
        }

        val data = appOpenAds[adUnitId]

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

        if (data.ad == null) {
            Timber.d("App open ad is not loaded")
            callback.onError(SHOW_ERROR_CODE, "App open ad is not loaded")
            return
        }

        // Set on every show, replacing any earlier callback, so events reach this call's
        // AdCallback.
        data.ad?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Timber.d("Failed to show app open ad; ${error.formattedString()}")
                callback.onError(SHOW_ERROR_CODE, error.formattedString())
                // After a failed or finished show the ad is dropped and a new load is requested.
                data.reset()
                tryLoadAppOpenAd(adUnitId)
            }

            override fun onAdShowedFullScreenContent() {
                Timber.d("App open ad shown")
                callback.onShowed()
            }

            override fun onAdDismissedFullScreenContent() {
                Timber.d("App open ad dismissed")
                callback.onDismissed()
                data.reset()
                tryLoadAppOpenAd(adUnitId)
            }

            override fun onAdImpression() {
                Timber.d("App open ad impression")
            }
        }

        data.ad?.show(activity)
    }

    internal fun tryLoadAppOpenAd(adUnitId: String) {
        if (adManager.canLoadAppOpenAd(adUnitId)) {
            loadAppOpenAd(adUnitId)
        } else {
            Timber.d("Can't load app open ad for unit id $adUnitId")
        }
    }

    /**
     * With the default delay of 0 the load is still posted to the UI thread, not run inline.
     */
    fun tryScheduleLoadingAppOpenAd(adUnitId: String, delay: Long = 0) {
        if (adManager.canLoadAppOpenAd(adUnitId)) {
            scheduleLoadingAppOpenAd(adUnitId, delay)
        } else {
            Timber.d("Can't schedule loading app open ad for unit id $adUnitId")
        }
    }

    /**
     * This task is not posted on the unit's handler, so reset does not cancel a pending retry.
     */
    private fun scheduleLoadingAppOpenAd(adUnitId: String, delay: Long) {
        UiThreadUtil.runOnUiThread({
            tryLoadAppOpenAd(adUnitId)
        }, delay)
    }

    companion object {
        private val DEFAULT_APP_OPEN_AD_EXPIRATION_TIME = TimeUnit.HOURS.toMillis(4)

        /**
         * Keyed by mediation adapter class name; unlisted adapters use the default, and the one
         * entry equals it.
         */
        private val expirationTimeValues = mapOf<String, Long>(
            AdMobAdapter::class.java.name to DEFAULT_APP_OPEN_AD_EXPIRATION_TIME
        )
    }
}
