/*
 * Gives JavaScript string-only access to named SharedPreferences files. storageName picks the
 * private file, and each call opens it anew. Writes use commit, so a promise resolves only after
 * the change reaches disk; commit's Boolean result is not passed on.
 */
package com.valtavo.preferences

import android.content.Context
import android.content.SharedPreferences

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PreferencesModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String = "PreferencesModule"

    @ReactMethod
    fun get(storageName: String, key: String, promise: Promise) {
        promise.resolve(getPreferences(storageName).getString(key, null))
    }

    @ReactMethod
    fun set(storageName: String, key: String, value: String?, promise: Promise) {
        // A null value removes the key, since putString with null acts as remove.
        getEditor(storageName).putString(key, value).commit()
        promise.resolve(null)
    }

    @ReactMethod
    fun clear(storageName: String, key: String, promise: Promise) {
        getEditor(storageName).remove(key).commit()
        promise.resolve(null)
    }

    @ReactMethod
    fun getAll(storageName: String, promise: Promise) {
        val data = Arguments.createMap()

        for (entry in getPreferences(storageName).all) {
            // Non-string values become text through toString, so an Int 5 arrives as "5" and the
            // map carries only strings.
            data.putString(entry.key, entry.value.toString())
        }

        promise.resolve(data)
    }

    @ReactMethod
    fun clearAll(storageName: String, promise: Promise) {
        // Removes only the keys present when the file is read, and does so in one commit.
        val editor = getEditor(storageName)

        for (entry in getPreferences(storageName).all) {
            editor.remove(entry.key)
        }

        editor.commit()
        promise.resolve(null)
    }

    private fun getPreferences(name: String): SharedPreferences = reactApplicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
    private fun getEditor(name: String): SharedPreferences.Editor = getPreferences(name).edit()
} // class PreferencesModule
