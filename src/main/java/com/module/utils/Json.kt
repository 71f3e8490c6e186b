/*
 * Holds a shared kotlinx.serialization instance and generic helpers that encode and decode values.
 * Null values and failures become an empty result instead of an exception.
 */
package com.module.utils

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import timber.log.Timber

val json = Json {
  // Input fields with no matching property are skipped instead of failing the decode.
  ignoreUnknownKeys = true
  isLenient = true
}

inline fun <reified T : Any> toJson(value: T?): String {
  // fromJson maps an empty string back to null, so a null value survives a round trip.
  if (value == null) return ""
  return try {
    json.encodeToString(value)
  } catch (e: Throwable) {
    Timber.w(e, "Failed to stringify ${T::class}")
    ""
  }
}

/**
 * T must be reified so decodeFromString can find the serializer for T at the call site.
 */
inline fun <reified T : Any> fromJson(string: String): T? {
  if (string.isEmpty()) return null
  return try {
    json.decodeFromString(string)
  } catch (e: Throwable) {
    Timber.w(e, "Failed to parse ${T::class}")
    null
  }
}
