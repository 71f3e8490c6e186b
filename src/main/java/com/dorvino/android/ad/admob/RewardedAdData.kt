/*
 * Ad state for one rewarded unit, with only the shared fields.
 */
package com.dorvino.android.ad.admob

import com.google.android.gms.ads.rewarded.RewardedAd

class RewardedAdData : BaseAdData<RewardedAd>()
