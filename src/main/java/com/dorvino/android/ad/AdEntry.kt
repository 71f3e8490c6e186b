/*
 * One tariff's switches for each ad trigger; any switch not given is off.
 */
package com.dorvino.android.ad

data class AdEntry(
        val bannerTriggerEnabled: Boolean = false,
        val startTriggerEnabled: Boolean = false,
        val stopTriggerEnabled: Boolean = false,
        val appOpenTriggerEnabled: Boolean = false,
        val appTriggerEnabled: Boolean = false)
