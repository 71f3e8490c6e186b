/*
 * Renders an AdError's code and message as one line for logs and callbacks.
 */
package com.valtavo.ad.admob

import com.google.android.gms.ads.AdError

fun AdError.formattedString(): String = "Code: $code, Message: $message"
