package com.module.vpn.storage.preferences

import android.content.SharedPreferences
import androidx.core.content.edit
import kotlin.reflect.KProperty

/**
 * An Int kept as its decimal text, since JS writes the same store through PreferencesModule, which
 * stores only strings. Reads 0 when absent or not a number.
 */
class IntPreferences(
    val preferences: SharedPreferences,
    val key: String
) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Int =
        preferences.getString(key, null)?.toIntOrNull() ?: 0

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
        preferences.edit { putString(key, value.toString()) }
    }
}
