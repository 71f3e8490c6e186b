/*
 * Shared ad settings: how long a loaded ad stays usable, chosen by the mediation adapter class
 * name, and the error codes sent to callbacks.
 */
package com.valtavo.ad.admob

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.ads.mediation.facebook.FacebookAdapter
import java.util.concurrent.TimeUnit

/**
 * Fallback lifetime for adapters missing from the map below.
 */
val DEFAULT_AD_EXPIRATION_DURATION = TimeUnit.HOURS.toMillis(4)

// Ad lifetime per mediation adapter class name
val expirationDurationValues = mapOf(
    AdMobAdapter::class.java.name to DEFAULT_AD_EXPIRATION_DURATION,
    FacebookAdapter::class.java.name to TimeUnit.HOURS.toMillis(1),
)

const val LOAD_ERROR_CODE = "E_LOAD_ERROR"
const val SHOW_ERROR_CODE = "E_SHOW_ERROR"
