/*
 * Carries only whether the screen is locked, with no logic.
 */
package com.valtavo.events

data class ScreenLockChangedEvent(val isLocked: Boolean)
