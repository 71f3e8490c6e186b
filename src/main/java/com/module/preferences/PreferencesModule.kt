/*
 * Exposes SharedPreferences string storage to JavaScript. Each call names a private preferences
 * file with storageName and reads or writes keys in it, resolving one promise per call. Writes use
 * commit(), so they reach disk on the calling thread before the promise resolves.
 */
package com.module.preferences

import android.content.Context
import android.content.SharedPreferences

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.valtavo.NativeStorageModuleSpec

@ReactModule(name = PreferencesModule.NAME)
class PreferencesModule(reactContext: ReactApplicationContext) :
    NativeStorageModuleSpec(reactContext) {

  override fun getName() = NAME

  override fun get2(storageName: String, key: String, promise: Promise) {
    // A missing key resolves null.
    val value = getPreferences(storageName).getString(key, null)
    promise.resolve(value)
  }

  /**
   * In SharedPreferences, putString with a null value removes the key.
   */
  override fun set2(storageName: String, key: String, value: String?, promise: Promise) {
    val editor = getEditor(storageName)
    editor.putString(key, value).commit()
    promise.resolve(null)
  }

  override fun clear(storageName: String, key: String, promise: Promise) {
    val editor = getEditor(storageName)
    editor.remove(key).commit()
    promise.resolve(null)
  }

  /**
   * Every stored value is turned into a string with toString, so an Int 5 comes back as "5" and a
   * Boolean true as "true".
   */
  override fun getAll(storageName: String, promise: Promise) {
    val result: WritableMap = Arguments.createMap()
    val map = getPreferences(storageName).all
    for ((key, value) in map.entries) {
      result.putString(key, value.toString())
    }
    promise.resolve(result)
  }

  /**
   * Every key present in the file is removed through one editor and committed once, so the
   * removals apply together.
   */
  override fun clearAll(storageName: String, promise: Promise) {
    val editor = getEditor(storageName)
    val map = getPreferences(storageName).all

    for ((key, _) in map.entries) {
      editor.remove(key)
    }
    editor.commit()
    promise.resolve(null)
  }

  private fun getPreferences(name: String): SharedPreferences {
    // MODE_PRIVATE keeps the file readable only by this app.
    return reactApplicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
  }

  /**
   * Each call returns a new editor, and its changes take effect only when commit runs on that same
   * editor.
   */
  private fun getEditor(name: String): SharedPreferences.Editor {
    return getPreferences(name).edit()
  }

  companion object {
    const val NAME: String = "PreferencesModule"
  }
}
