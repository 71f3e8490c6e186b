/*
 * Receives show results: shown, dismissed, or an error code and message.
 */
package com.dorvino.android.ad

interface AdCallback {
    fun onShowed()
    fun onDismissed()
    fun onError(code: String, message: String)
}
