/*
 * Ad state for one interstitial unit, with only the shared fields.
 */
package com.dorvino.android.ad.admob

import com.google.android.gms.ads.interstitial.InterstitialAd

class InterstitialAdData : BaseAdData<InterstitialAd>()
