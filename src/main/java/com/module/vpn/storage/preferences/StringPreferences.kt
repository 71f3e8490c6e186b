package com.module.vpn.storage.preferences

import android.content.SharedPreferences
import androidx.core.content.edit
import kotlin.reflect.KProperty

/**
 * A string under key; null when absent, and setting null removes the key.
 */
class StringPreferences(
    val preferences: SharedPreferences,
    val key: String
) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): String? =
        preferences.getString(key, null)

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        preferences.edit {
            if (value == null) remove(key) else putString(key, value)
        }
    }
}
