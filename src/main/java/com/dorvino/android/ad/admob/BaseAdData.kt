/*
 * Holds the shared state of one ad: the ad itself, a loading flag, its expiry time and the last
 * load error.
 */
package com.dorvino.android.ad.admob

import com.google.android.gms.ads.LoadAdError

open class BaseAdData<T> {
  var ad: T? = null
  var loading = false
  var expirationTime: Long = 0
  var error: LoadAdError? = null

  private val isExpired: Boolean
    get() = if (expirationTime <= 0) {
      false
    } else {
      System.currentTimeMillis() >= expirationTime
    }

  val isValid: Boolean
    get() = ad != null && !isExpired

  open fun reset() {
    ad = null
    loading = false
    expirationTime = 0
    error = null
  }
}
