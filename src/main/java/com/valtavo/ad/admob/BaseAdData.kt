/*
 * Common state for one ad: the ad, a loading flag, the last load error and an expiry time. An
 * expiry of zero never expires.
 */
package com.valtavo.ad.admob

import com.google.android.gms.ads.LoadAdError

open class BaseAdData<T> {
    var ad: T? = null
    var loading = false
    var expirationTime: Long = 0
    var error: LoadAdError? = null

    private val isExpired get() = expirationTime > 0 && System.currentTimeMillis() >= expirationTime

    val isValid get() = ad != null && !isExpired

    open fun reset() {
        ad = null
        loading = false
        expirationTime = 0
        error = null
    }
}
