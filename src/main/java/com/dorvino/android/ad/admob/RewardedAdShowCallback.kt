/*
 * Show callback for rewarded ads that also reports when the reward is earned.
 */
package com.dorvino.android.ad.admob

import com.valtavo.ad.AdShowCallback

interface RewardedAdShowCallback : AdShowCallback {
    fun onEarnedReward()
}
