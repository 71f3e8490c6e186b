/*
 * Property delegate that keeps one value as a JSON string under a single SharedPreferences key,
 * using the shared json instance. Reading decodes the stored string and writing encodes the new
 * value. An empty stored string stands for null in both directions. Failures in either direction
 * are logged, not thrown.
 */
package com.module.vpn.storage.preferences

import android.content.SharedPreferences

import androidx.core.content.edit

import com.module.utils.json

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import timber.log.Timber

import kotlin.reflect.KProperty

class JsonPreferences<T>(
    val preferences: SharedPreferences,
    val key: String
) {

    /**
     * Reified R picks the serializer from the property's declared type. A missing key and an empty
     * string both give null.
     */
    inline operator fun <reified R : T> getValue(
        thisRef: Any?,
        property: KProperty<*>
    ): R? {
        val serialized = preferences.getString(key, "") ?: ""
        if (serialized.isEmpty()) return null
        // Stored text that is malformed or no longer matches R's shape reads back as null.
        return runCatching {
            json.decodeFromString<R?>(serialized)
        }.onFailure { error ->
            Timber.w(error, "Failed to parse ${R::class}")
        }.getOrNull()
    }

    inline operator fun <reified R : T> setValue(
        thisRef: Any?,
        property: KProperty<*>,
        value: R?
    ) {
        // A null value and a failed encoding both store an empty string, which getValue later
        // returns as null.
        val serialized = if (value == null) "" else runCatching {
            json.encodeToString<R>(value)
        }.onFailure { error ->
            Timber.w(error, "Failed to stringify ${R::class}")
        }.getOrDefault("")

        // edit without commit = true applies the change asynchronously.
        preferences.edit {
            putString(key, serialized)
        }
    }
}
