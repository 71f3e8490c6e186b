/*
 * Mirrors an activity's lifecycle into shared storage: onCreate sets mainActivityOpened, onDestroy
 * clears it, and onStart notifies AdManager.
 */
package com.valtavo

import android.app.Activity
import com.valtavo.ad.AdManager
import com.valtavo.storage.LocalStorage
import org.koin.core.KoinComponent
import org.koin.core.get

class VpnModuleActivityHelper(
    private val activity: Activity,
) : KoinComponent {

    private val localStorage: LocalStorage = get()

    fun onCreate() {
        localStorage.mainActivityOpened = true
    }

    fun onDestroy() {
        localStorage.mainActivityOpened = false
    }

    fun onStart() {
        // AdManager is fetched from Koin on every start rather than cached like localStorage.
        get<AdManager>().onStartMainActivity(activity, localStorage)
    }

}
