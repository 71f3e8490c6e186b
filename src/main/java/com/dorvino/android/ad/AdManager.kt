/*
 * Connects the React side to AdMobManager: it loads and shows interstitial, rewarded and app-open
 * ads, and reports each ad callback to React as an event named "prefix:adUnitId" with a "type"
 * field. The trigger switches come from the AdConfig entry for the stored tariff id, which is read
 * again on each access. Tariff or "appTimer" changes post an AdParamsChangedEvent on the EventBus.
 * A locked screen, reported by ScreenLockChangedEvent, hides banners, and
 * ScreenManager.appOpenAdVisible is set while an app-open ad is on screen.
 */
package com.dorvino.android.ad

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.dorvino.android.ScreenManager
import com.dorvino.android.ad.admob.AdMobManager
import com.dorvino.android.ad.admob.RewardedAdShowCallback
import com.dorvino.android.channel.ReactEvent
import com.dorvino.android.channel.ReactEventEmitter
import com.dorvino.android.events.AdParamsChangedEvent
import com.dorvino.android.events.ScreenLockChangedEvent
import com.dorvino.android.storage.LocalStorage
import com.dorvino.android.storage.VpnPreferencesStorage
import com.dorvino.android.utils.toWritableMap
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class AdManager(
    context: Context,
    private val storage: VpnPreferencesStorage,
    private val eventEmitter: ReactEventEmitter
): SharedPreferences.OnSharedPreferenceChangeListener {
    private val adMobManager = AdMobManager(context, this)
    /**
     * Always the default tariff table, since no config is passed in.
     */
    private val config = AdConfig()
    /**
     * True while the screen is locked, which forces bannerTriggerEnabled to false whatever the
     * tariff says.
     */
    private var bannerDisallowed = false

    /**
     * React is notified only on a real change, so repeated lock events with the same state send
     * nothing.
     */
    private fun setBannerDisallowed(value: Boolean) {
        val changed = bannerDisallowed != value
        bannerDisallowed = value
        if (changed) {
            emitAdConfigChangedEvent()
        }
    }

    /**
     * EventBus registration enables onScreenLockChangedEvent, and the preference listener catches
     * later "appTimer" edits.
     */
    init {
        EventBus.getDefault().register(this)
        adMobManager.initialize()
        storage.preferences.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Only the "appTimer" key matters; every other preference change is ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (key == "appTimer") {
            emitAdParamsChangedEvent()
        }
    }

    /**
     * Trigger switches follow the new tariff's entry, so this reschedules the app-open load and
     * republishes both params and config.
     */
    fun onTariffIdChanged() {
        tryScheduleLoadingAppOpenAd()
        emitAdParamsChangedEvent()
        emitAdConfigChangedEvent()
    }

    private fun emitAdConfigChangedEvent() {
        eventEmitter.sendEvent(ReactEvent("onAdConfigChanged"))
    }

    private fun emitAdParamsChangedEvent() {
        EventBus.getDefault().post(AdParamsChangedEvent(appTriggerEnabled, appTimer))
    }

    /**
     * storage.appTimer is in seconds; for example 30 becomes 30000 ms.
     */
    val appTimer: Long
        get() = TimeUnit.SECONDS.toMillis(storage.appTimer)

    /**
     * Off while locked or when the tariff has no entry; "free" gives false even when unlocked.
     */
    val bannerTriggerEnabled: Boolean
        get() = if(bannerDisallowed) false else tariffEntry?.bannerTriggerEnabled ?: false

    val startTriggerEnabled: Boolean
        get() = tariffEntry?.startTriggerEnabled ?: false

    val stopTriggerEnabled: Boolean
        get() = tariffEntry?.stopTriggerEnabled ?: false

    val appTriggerEnabled: Boolean
        get() = tariffEntry?.appTriggerEnabled ?: false

    private val appOpenTriggerEnabled: Boolean
        get() = tariffEntry?.appOpenTriggerEnabled ?: false

    /**
     * Looked up on every access, so a new tariffId takes effect at once; an unknown id gives null.
     */
    private val tariffEntry: AdEntry?
        get() = config.tariffs[storage.tariffId]

    /**
     * Only shows an app-open ad that is already loaded; it never starts a load.
     */
    fun onStartMainActivity(activity: Activity, localStorage: LocalStorage) {
        tryShowLoadedAppOpenAd(activity)
    }

    /**
     * Empty ids are refused, any id other than the app-open unit is allowed, and the app-open unit
     * is allowed only when the tariff enables it, so "lite" allows it and an unknown tariff id
     * does not.
     */
    fun canLoadAppOpenAd(adUnitId: String): Boolean {
        return if (adUnitId.isEmpty()) false
            else if (adUnitId != APP_OPEN_AD_UNIT_ID) true
            else appOpenTriggerEnabled
    }

    /**
     * The lock flag is set before showing so banners stay hidden while the ad is up; dismissal or
     * an error clears it. The method returns silently if the trigger is off or nothing is loaded.
     */
    private fun tryShowLoadedAppOpenAd(activity: Activity) {
        if (!appOpenTriggerEnabled) return
        if (!adMobManager.isAppOpenAdLoaded(APP_OPEN_AD_UNIT_ID)) return
        ScreenManager.appOpenAdVisible = true
        adMobManager.showLoadedAppOpenAd(APP_OPEN_AD_UNIT_ID, activity, object: AdShowCallback {
            override fun onShowed() { }
            override fun onClicked() { }
            override fun onDismissed() { ScreenManager.appOpenAdVisible = false }
            override fun onError(code: String, message: String) { ScreenManager.appOpenAdVisible = false }
        })
    }

    fun checkAppOpenAd() {
        tryScheduleLoadingAppOpenAd()
    }

    fun loadInterstitialAd(adUnitId: String) {
        adMobManager.loadInterstitialAd(adUnitId, object: AdLoadCallback {
            override fun onError(code: String, message: String) {
                emitAdErrorEvent(INTERSTITIAL_EVENT_PREFIX, adUnitId, message)
            }

            override fun onLoaded() {
                emitAdEvent(INTERSTITIAL_EVENT_PREFIX, adUnitId, AdEventType.LOADED.value)
            }
        })
    }

    /**
     * Without an activity nothing is shown and React gets an error event with the message "Missing
     * activity".
     */
    fun showInterstitialAd(adUnitId: String, activity: Activity?) {
        if (activity == null) {
            emitAdErrorEvent(INTERSTITIAL_EVENT_PREFIX, adUnitId, "Missing activity")
            return
        }
        adMobManager.showLoadedInterstitialAd(adUnitId, activity, object: AdShowCallback {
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
        adMobManager.loadRewardedAd(adUnitId, object: AdLoadCallback {
            override fun onError(code: String, message: String) {
                emitAdErrorEvent(REWARDED_EVENT_PREFIX, adUnitId, message)
            }

            override fun onLoaded() {
                emitAdEvent(REWARDED_EVENT_PREFIX, adUnitId, AdEventType.LOADED.value)
            }
        })
    }

    fun showRewardedAd(adUnitId: String, activity: Activity?) {
        if (activity == null) {
            emitAdErrorEvent(REWARDED_EVENT_PREFIX, adUnitId, "Missing activity")
            return
        }
        // Sends the same events as interstitials, plus earned_reward from onEarnedReward.
        adMobManager.showLoadedRewardedAd(adUnitId, activity, object: RewardedAdShowCallback {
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
     * The event name joins the prefix and the unit id, so a load of "unitA" sends
     * "adMobRewarded:unitA" with {type: "loaded"}.
     */
    private fun emitAdEvent(eventPrefix: String, adUnitId: String, params: Map<String, Any>) {
        eventEmitter.sendEvent(ReactEvent(
            "${eventPrefix}:${adUnitId}",
            params.toWritableMap()
        ))
    }

    /**
     * Errors use type "error" and carry only the callback message, not its code.
     */
    private fun emitAdErrorEvent(eventPrefix: String, adUnitId: String, message: String) {
        emitAdEvent(eventPrefix, adUnitId, mapOf("type" to "error", "message" to message))
    }

    private fun tryScheduleLoadingAppOpenAd() {
        adMobManager.tryScheduleLoadingAppOpenAd(APP_OPEN_AD_UNIT_ID)
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the poster never runs this handler
     * inline.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onScreenLockChangedEvent(event: ScreenLockChangedEvent) {
        Timber.d("Screen lock changed to $event")
        setBannerDisallowed(event.isLocked)
    }
}
