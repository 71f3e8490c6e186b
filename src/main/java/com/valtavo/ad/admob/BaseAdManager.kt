/*
 * Base for format managers. It holds the AdMobManager and looks up a loaded ad's lifetime by the
 * mediation adapter that served it.
 */
package com.valtavo.ad.admob

import com.google.android.gms.ads.ResponseInfo

open class BaseAdManager(protected val adMobManager: AdMobManager) {

    protected fun getExpirationDuration(responseInfo: ResponseInfo?): Long {
        responseInfo?.mediationAdapterClassName?.let { adapterName ->
            expirationDurationValues[adapterName]?.let { return it }
        }
        // Used when the response or adapter name is null, or the adapter is not in the map.
        return DEFAULT_AD_EXPIRATION_DURATION
    }
}
