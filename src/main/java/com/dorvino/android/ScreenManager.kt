/*
 * Holds two atomic flags, one for a visible app-open ad and one for a visible updater, whose OR is
 * the screen lock state; a setter that flips its flag posts that combined state to the default
 * EventBus.
 */
package com.dorvino.android

import com.valtavo.events.ScreenLockChangedEvent
import java.util.concurrent.atomic.AtomicBoolean
import org.greenrobot.eventbus.EventBus

object ScreenManager {
    private val appOpenAdVisibleImpl = AtomicBoolean(false)
    private val updaterVisibleImpl = AtomicBoolean(false)

    var appOpenAdVisible: Boolean
        get() = appOpenAdVisibleImpl.get()
        set(value) {
            // getAndSet returns the old value in the same atomic step, so setting an unchanged
            // value posts nothing.
            val changed = appOpenAdVisibleImpl.getAndSet(value) != value
            if (changed) {
                emitScreenLockChangedEvent()
            }
        }

    var updaterVisible: Boolean
        get() = updaterVisibleImpl.get()
        set(value) {
            val changed = updaterVisibleImpl.getAndSet(value) != value
            if (changed) {
                emitScreenLockChangedEvent()
            }
        }

    val isScreenLocked: Boolean
        get() = appOpenAdVisible || updaterVisible

    private fun emitScreenLockChangedEvent() {
        EventBus.getDefault().post(ScreenLockChangedEvent(isScreenLocked))
    }
}
