/*
 * Shared show error code, plus a formatter rendering an AdError's code and message.
 */
@file:JvmName("AdMobManagerKt")

package com.dorvino.android.ad

import com.google.android.gms.ads.AdError

internal const val SHOW_ERROR_CODE = "E_SHOW_ERROR"

internal fun AdError.formattedString(): String =
    "Code: ${code}, Message: ${message}"
