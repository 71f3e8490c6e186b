/*
 * Decides which ad triggers are on for the current tariff, runs AdMob loads and shows, and reports
 * each outcome to React as an event. Trigger flags are read from the AdConfig entry keyed by the
 * stored tariff id, and a missing entry turns every flag off. Load and show calls go to
 * adMobManager with callbacks that emit events named "<prefix>:<adUnitId>", each carrying a "type"
 * field. Screen-lock events from EventBus switch the banner trigger off and on. App-open ads are
 * shown at main-activity start only when the tariff allows them and one is already loaded.
 */
package com.valtavo.ad

import android.app.Activity
import android.content.Context
import com.valtavo.PackageConfig
import com.valtavo.ScreenManager
import com.valtavo.ad.admob.AdMobManager
import com.valtavo.ad.admob.RewardedAdShowCallback
import com.valtavo.channel.ReactEvent
import com.valtavo.channel.ReactEventEmitter
import com.valtavo.events.ScreenLockChangedEvent
import com.valtavo.storage.LocalStorage
import com.valtavo.storage.VpnPreferencesStorage
import com.valtavo.utils.toWritableMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Event names join a prefix and the ad unit id with a colon, e.g. "adMobInterstitial:<adUnitId>".
 */
private const val INTERSTITIAL_EVENT_PREFIX = "adMobInterstitial"
private const val REWARDED_EVENT_PREFIX = "adMobRewarded"

class AdManager(private val context: Context) : KoinComponent {
  companion object {
    /**
     * 3 hours = 3 × 3,600,000 = 10,800,000 ms.
     */
    private val DEFAULT_APP_TIMER_VALUE = TimeUnit.HOURS.toMillis(3)
  }

  /**
   * Tracks the latest screen-lock state; while it is true, bannerTriggerEnabled reports false
   * whatever the tariff says.
   */
  private var bannerDisallowed = false
  private val adMobManager = AdMobManager(context, this)
  private val packageConfig: PackageConfig by inject()
  private val config: AdConfig = AdConfig()
  private val eventEmitter: ReactEventEmitter by inject()
  private val storage: VpnPreferencesStorage by inject()

  /**
   * Runs after the fields above it are set, so adMobManager already exists here; the EventBus
   * registration is what routes ScreenLockChangedEvent to onScreenLockChangedEvent.
   */
  init {
    EventBus.getDefault().register(this)
    adMobManager.initialize()
  }

  // 3 часа по умолчанию
  val appTimer: Long = DEFAULT_APP_TIMER_VALUE

  /**
   * Emits onAdConfigChanged only on an actual flip, so two lock events in a row send a single
   * event.
   */
  private fun setBannerDisallowed(value: Boolean) {
    val prev = bannerDisallowed
    bannerDisallowed = value
    if (prev != bannerDisallowed) {
      emitAdConfigChangedEvent()
    }
  }

  /**
   * A new tariff can change the app-open gate and every flag React reads, so this retries app-open
   * loading and always notifies React.
   */
  fun onTariffIdChanged() {
    tryScheduleLoadingAppOpenAd()
    emitAdConfigChangedEvent()
  }

  private fun emitAdConfigChangedEvent() {
    eventEmitter.sendEvent(ReactEvent("onAdConfigChanged"))
  }

  /**
   * The lock check comes first, so the lock overrides a tariff that enables banners.
   */
  val bannerTriggerEnabled: Boolean
    get() {
      if (bannerDisallowed) {
        return false
      }
      return getTariffEntry()?.bannerTriggerEnabled ?: false
    }
  val startTriggerEnabled: Boolean
    get() = getTariffEntry()?.startTriggerEnabled ?: false
  val stopTriggerEnabled: Boolean
    get() = getTariffEntry()?.stopTriggerEnabled ?: false
  val appTriggerEnabled: Boolean
    get() = getTariffEntry()?.appTriggerEnabled ?: false
  private val appOpenTriggerEnabled: Boolean
    get() = getTariffEntry()?.appOpenTriggerEnabled ?: false

  /**
   * Returns null for a tariff id with no entry, and each trigger getter then falls back to false.
   */
  private fun getTariffEntry(): AdEntry? {
    return config.tariffs[storage.tariffId]
  }

  /**
   * Only shows an app-open ad that is already loaded; it never starts a load.
   */
  fun onStartMainActivity(activity: Activity, localStorage: LocalStorage) {
    tryShowLoadedAppOpenAd(activity)
  }

  /**
   * Empty ids are always refused, and any unit other than the configured app-open one passes
   * without checks. Only the app-open unit depends on the tariff: if its appOpenTriggerEnabled is
   * false, "" → false, another unit → true, the app-open unit → false.
   */
  fun canLoadAppOpenAd(adUnitId: String): Boolean {
    if (adUnitId.isEmpty()) {
      return false
    }
    if (adUnitId != packageConfig.appOpenAdUnit) {
      return true
    }
    if (!appOpenTriggerEnabled) {
      return false
    }
    return true
  }

  private fun tryShowLoadedAppOpenAd(activity: Activity) {
    if (!appOpenTriggerEnabled) {
      return
    }
    if (!adMobManager.isAppOpenAdLoaded(packageConfig.appOpenAdUnit)) {
      return
    }
    // Set before the show call and cleared on dismiss or error, so ScreenManager sees the ad as
    // visible for its whole lifetime.
    ScreenManager.setAppOpenAdVisible(true)
    adMobManager.showLoadedAppOpenAd(packageConfig.appOpenAdUnit, activity, object : AdShowCallback {
      override fun onShowed() {
      }

      override fun onDismissed() {
        ScreenManager.setAppOpenAdVisible(false)
      }

      override fun onError(code: String, message: String) {
        ScreenManager.setAppOpenAdVisible(false)
      }

      override fun onClicked() {
      }
    })
  }

  fun checkAppOpenAd() {
    tryScheduleLoadingAppOpenAd()
  }

  /**
   * The result reaches React only as a LOADED or error event; the error code is dropped and only
   * the message is sent.
   */
  fun loadInterstitialAd(adUnitId: String) {
    adMobManager.loadInterstitialAd(adUnitId, object : AdLoadCallback {
      override fun onLoaded() {
        emitAdEvent(INTERSTITIAL_EVENT_PREFIX, adUnitId, AdEventType.LOADED.value)
      }

      override fun onError(code: String, message: String) {
        emitAdErrorEvent(INTERSTITIAL_EVENT_PREFIX, adUnitId, message)
      }
    })
  }

  fun showInterstitialAd(adUnitId: String, activity: Activity?) {
    // Without an activity nothing can be shown, so React gets an error event on the same channel
    // it listens on.
    if (activity == null) {
      emitAdErrorEvent(INTERSTITIAL_EVENT_PREFIX, adUnitId, "Missing activity")
      return
    }
    adMobManager.showLoadedInterstitialAd(adUnitId, activity, object : AdShowCallback {
      override fun onShowed() {
        emitAdEvent(INTERSTITIAL_EVENT_PREFIX, adUnitId, AdEventType.OPENED.value)
      }

      override fun onDismissed() {
        emitAdEvent(INTERSTITIAL_EVENT_PREFIX, adUnitId, AdEventType.CLOSED.value)
      }

      override fun onClicked() {
        emitAdEvent(INTERSTITIAL_EVENT_PREFIX, adUnitId, AdEventType.CLICKED.value)
      }

      override fun onError(code: String, message: String) {
        emitAdErrorEvent(INTERSTITIAL_EVENT_PREFIX, adUnitId, message)
      }
    })
  }

  fun isRewardedAdLoaded(adUnitId: String): Boolean {
    return adMobManager.isRewardedLoaded(adUnitId)
  }

  fun loadRewardedAd(adUnitId: String) {
    adMobManager.loadRewardedAd(adUnitId, object : AdLoadCallback {
      override fun onLoaded() {
        emitAdEvent(REWARDED_EVENT_PREFIX, adUnitId, AdEventType.LOADED.value)
      }

      override fun onError(code: String, message: String) {
        emitAdErrorEvent(REWARDED_EVENT_PREFIX, adUnitId, message)
      }
    })
  }

  fun showRewardedAd(adUnitId: String, activity: Activity?) {
    if (activity == null) {
      emitAdErrorEvent(REWARDED_EVENT_PREFIX, adUnitId, "Missing activity")
      return
    }
    // Sends the same events as the interstitial flow, plus EARNED_REWARD when the user earns the
    // reward.
    adMobManager.showLoadedRewardedAd(adUnitId, activity, object : RewardedAdShowCallback {
      override fun onShowed() {
        emitAdEvent(REWARDED_EVENT_PREFIX, adUnitId, AdEventType.OPENED.value)
      }

      override fun onDismissed() {
        emitAdEvent(REWARDED_EVENT_PREFIX, adUnitId, AdEventType.CLOSED.value)
      }

      override fun onClicked() {
        emitAdEvent(REWARDED_EVENT_PREFIX, adUnitId, AdEventType.CLICKED.value)
      }

      override fun onError(code: String, message: String) {
        emitAdErrorEvent(REWARDED_EVENT_PREFIX, adUnitId, message)
      }

      override fun onEarnedReward() {
        emitAdEvent(REWARDED_EVENT_PREFIX, adUnitId, AdEventType.EARNED_REWARD.value)
      }
    })
  }

  private fun emitAdEvent(eventPrefix: String, adUnitId: String, eventType: String) {
    emitAdEvent(eventPrefix, adUnitId, mapOf("type" to eventType))
  }

  /**
   * Every ad event from this class passes through here, so the name is always
   * "<prefix>:<adUnitId>" and the params become the React payload.
   */
  private fun emitAdEvent(eventPrefix: String, adUnitId: String, params: Map<String, Any?>) {
    eventEmitter.sendEvent(ReactEvent("$eventPrefix:$adUnitId", params.toWritableMap()))
  }

  /**
   * Error payloads use the literal type "error" plus the message, e.g. {type: "error", message:
   * "Missing activity"}.
   */
  private fun emitAdErrorEvent(eventPrefix: String, adUnitId: String, message: String) {
    emitAdEvent(eventPrefix, adUnitId, mapOf("type" to "error", "message" to message))
  }

  private fun tryScheduleLoadingAppOpenAd() {
    adMobManager.tryScheduleLoadingAppOpenAd(packageConfig.appOpenAdUnit)
  }

  /**
   * MAIN_ORDERED delivers the event on the main thread through a queue, so the poster is not
   * blocked and the banner flag only changes on the main thread.
   */
  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  fun onScreenLockChangedEvent(event: ScreenLockChangedEvent) {
    Timber.d("Screen lock changed to $event")
    setBannerDisallowed(event.isLocked)
  }
}
