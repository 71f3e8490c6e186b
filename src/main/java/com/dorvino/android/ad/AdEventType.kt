/*
 * Ad lifecycle events; value is sent as an event's "type" field.
 */
package com.dorvino.android.ad

enum class AdEventType(val value: String) {
    LOADED("loaded"),
    OPENED("opened"),
    CLOSED("closed"),
    CLICKED("clicked"),
    EARNED_REWARD("earned_reward")
}
