/*
 * Per-unit load state for rewarded ads, typed to RewardedAd.
 */
package com.valtavo.ad.admob

import com.google.android.gms.ads.rewarded.RewardedAd

class RewardedAdData : BaseAdData<RewardedAd>()
