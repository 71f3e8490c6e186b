/*
 * Picks a loaded ad's lifetime by its mediation adapter class name, falling back to the default
 * when the response, name or map entry is missing.
 */
package com.dorvino.android.ad.admob

import com.google.android.gms.ads.ResponseInfo

open class BaseAdManager(protected val adMobManager: AdMobManager) {
  protected fun getExpirationDuration(responseInfo: ResponseInfo?): Long {
    return responseInfo
      ?.mediationAdapterClassName
      ?.let { expirationDurationValues[it] }
      ?: DEFAULT_AD_EXPIRATION_DURATION
  }
}
