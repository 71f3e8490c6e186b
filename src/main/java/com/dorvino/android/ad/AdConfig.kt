/*
 * Maps tariff ids to the ad triggers each tariff allows, with a default table of "free" and
 * "lite". "free" enables every trigger except the banner, and "lite" enables only the app-open
 * trigger. A tariff id absent from the map yields null, which AdManager treats as all triggers
 * off.
 */
package com.dorvino.android.ad

data class AdConfig(val tariffs: Map<String, AdEntry> =
                        mapOf(
                            "free" to
                                    AdEntry(
                                        bannerTriggerEnabled = false,
                                        startTriggerEnabled = true,
                                        stopTriggerEnabled = true,
                                        appOpenTriggerEnabled = true,
                                        appTriggerEnabled = true),
                            "lite" to
                                    AdEntry(
                                        bannerTriggerEnabled = false,
                                        startTriggerEnabled = false,
                                        stopTriggerEnabled = false,
                                        appOpenTriggerEnabled = true,
                                        appTriggerEnabled = false)))
