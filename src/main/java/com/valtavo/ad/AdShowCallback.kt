/*
 * Callbacks AdManager passes for each outcome of showing an ad.
 */
package com.valtavo.ad

interface AdShowCallback {
  fun onShowed()
  fun onDismissed()
  fun onError(code: String, message: String)
  fun onClicked()
}
