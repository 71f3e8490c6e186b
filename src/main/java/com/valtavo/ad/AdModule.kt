/*
 * Exposes AdManager to React Native JavaScript as the native module "AdModule". Each method
 * delegates to the Koin-injected AdManager and resolves its promise with a boolean or null. Load
 * and show calls resolve at once after delegating, so the promise says nothing about the ad
 * itself; those outcomes arrive later as events emitted by AdManager.
 */
package com.valtavo.ad

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.koin.core.KoinComponent
import org.koin.core.inject

class AdModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context), KoinComponent {
  private val adManager: AdManager by inject()

  override fun getName(): String {
    return "AdModule"
  }

  @ReactMethod
  fun isBannerTriggerEnabled(promise: Promise) {
    promise.resolve(adManager.bannerTriggerEnabled)
  }

  @ReactMethod
  fun isStartTriggerEnabled(promise: Promise) {
    promise.resolve(adManager.startTriggerEnabled)
  }

  @ReactMethod
  fun isStopTriggerEnabled(promise: Promise) {
    promise.resolve(adManager.stopTriggerEnabled)
  }

  @ReactMethod
  fun onTariffIdChanged(promise: Promise) {
    adManager.onTariffIdChanged()
    promise.resolve(null)
  }

  @ReactMethod
  fun checkAppOpenAd(promise: Promise) {
    adManager.checkAppOpenAd()
    promise.resolve(null)
  }

  @ReactMethod
  fun loadInterstitialAd(adUnitId: String, promise: Promise) {
    adManager.loadInterstitialAd(adUnitId)
    promise.resolve(null)
  }

  @ReactMethod
  fun showInterstitialAd(adUnitId: String, promise: Promise) {
    // currentActivity can be null when no activity is attached. AdManager then emits an error
    // event, and the promise still resolves.
    adManager.showInterstitialAd(adUnitId, currentActivity)
    promise.resolve(null)
  }

  @ReactMethod
  fun isRewardedAdLoaded(adUnitId: String, promise: Promise) {
    promise.resolve(adManager.isRewardedAdLoaded(adUnitId))
  }

  @ReactMethod
  fun loadRewardedAd(adUnitId: String, promise: Promise) {
    adManager.loadRewardedAd(adUnitId)
    promise.resolve(null)
  }

  @ReactMethod
  fun showRewardedAd(adUnitId: String, promise: Promise) {
    adManager.showRewardedAd(adUnitId, currentActivity)
    promise.resolve(null)
  }

  /**
   * Left empty because events are sent by AdManager and need no per-listener bookkeeping here;
   * React Native's event emitter expects these two methods to exist.
   */
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int?) {
  }
}
