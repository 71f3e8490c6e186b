package com.dorvino.android.ad

private const val FORCE_USING_REAL_AD_UNIT_ID = false

internal const val APP_OPEN_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

private const val DEBUG_APP_OPEN_AD_UNIT_ID = "ca-app-pub-3940256099942544/3419835294"

/**
 * Joined with the ad unit id as "prefix:unitId" to name React events.
 */
internal const val INTERSTITIAL_EVENT_PREFIX = "adMobInterstitial"

internal const val REWARDED_EVENT_PREFIX = "adMobRewarded"
