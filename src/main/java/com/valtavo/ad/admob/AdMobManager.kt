/*
 * Entry point for ad calls. It starts the Mobile Ads SDK once on the UI thread and forwards each
 * app open, interstitial and rewarded request to a per-format manager, passing its own context.
 * Each manager receives this object so it can read the shared initialized flag.
 */
package com.valtavo.ad.admob

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.UiThreadUtil
import com.google.android.gms.ads.MobileAds
import com.valtavo.ad.AdLoadCallback
import com.valtavo.ad.AdManager
import com.valtavo.ad.AdShowCallback
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class AdMobManager(private val context: Context, adManager: AdManager) {

    /**
     * Set only from the SDK's completion listener, so the app open manager rejects loads and shows
     * until the SDK has reported its adapter status.
     */
    val initialized = AtomicBoolean(false)

    private val appOpenAdManager = AppOpenAdManager(this, adManager)
    private val interstitialAdManager = InterstitialAdManager(this)
    private val rewardedAdManager = RewardedAdManager(this)

    fun initialize() {
        UiThreadUtil.runOnUiThread { initializeImpl() }
    }

    private fun initializeImpl() {
        Timber.d("Initialize")
        // Repeated calls after the SDK has finished return here without starting it again.
        if (initialized.get()) {
            Timber.d("Skip initialization")
            return
        }
        // The listener logs each adapter's state and latency; a null status entry logs null
        // instead of throwing.
        MobileAds.initialize(context) { status ->
            initialized.set(true)
            for ((key, value) in status.adapterStatusMap) {
                Timber.d("Ad adapter class: $key, state: ${value?.initializationState}, latency: ${value?.latency}")
            }
        }
    }

    fun isAppOpenAdLoaded(adUnitId: String) = appOpenAdManager.isLoaded(adUnitId)

    fun showLoadedAppOpenAd(adUnitId: String, activity: Activity, callback: AdShowCallback) {
        appOpenAdManager.showLoaded(context, adUnitId, activity, callback)
    }

    fun loadInterstitialAd(adUnitId: String, callback: AdLoadCallback) {
        interstitialAdManager.load(context, adUnitId, callback)
    }

    fun showLoadedInterstitialAd(adUnitId: String, activity: Activity, callback: AdShowCallback) {
        interstitialAdManager.showLoaded(adUnitId, activity, callback)
    }

    /**
     * A delay of 0 posts the load attempt at once, but only if AdManager allows app open loading
     * for this unit.
     */
    fun tryScheduleLoadingAppOpenAd(adUnitId: String, delay: Long = 0) {
        appOpenAdManager.tryScheduleLoading(context, adUnitId, delay)
    }

    fun isRewardedLoaded(adUnitId: String) = rewardedAdManager.isLoaded(adUnitId)

    fun loadRewardedAd(adUnitId: String, callback: AdLoadCallback) {
        rewardedAdManager.load(context, adUnitId, callback)
    }

    fun showLoadedRewardedAd(adUnitId: String, activity: Activity, callback: RewardedAdShowCallback) {
        rewardedAdManager.showLoaded(adUnitId, activity, callback)
    }
}
