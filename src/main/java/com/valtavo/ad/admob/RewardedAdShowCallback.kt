/*
 * Show callback that adds a reward event for rewarded ads.
 */
package com.valtavo.ad.admob

import com.valtavo.ad.AdShowCallback

interface RewardedAdShowCallback : AdShowCallback {

    fun onEarnedReward()
}
