/*
 * Interstitial ad state with no fields beyond the shared base.
 */
package com.valtavo.ad.admob

import com.google.android.gms.ads.interstitial.InterstitialAd

class InterstitialAdData : BaseAdData<InterstitialAd>()
