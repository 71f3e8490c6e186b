package com.module.vpn.storage.preferences

import android.content.SharedPreferences
import androidx.core.content.edit
import kotlin.reflect.KProperty

/**
 * A string under key that always reads as a value: "" when absent.
 */
class ExistStringPreferences(
    val preferences: SharedPreferences,
    val key: String
) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): String =
        preferences.getString(key, "") ?: ""

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        preferences.edit { putString(key, value) }
    }
}
