/*
 * Persists VPN client settings, tokens and connection requests in one private SharedPreferences
 * file. Simple values go through property delegates keyed by name. Five request entities are
 * stored as JSON strings and converted with fromJson and toJson on each access. The saved start
 * request is a base that the separately stored change entities overlay:
 * tryUpdateStartRequestEntity folds them in and writes the merged request back. clear drops all
 * five entities but leaves tokens, URLs and flags, and writes use apply, so they return before
 * reaching disk.
 */
package com.valtavo.storage

import android.content.Context
import android.content.SharedPreferences

import com.valtavo.module.entity.AclChangesEntity
import com.valtavo.module.entity.AppChangesEntity
import com.valtavo.module.entity.PortsChangesEntity
import com.valtavo.module.entity.ProxyChangesEntity
import com.valtavo.module.entity.StartRequestEntity
import com.valtavo.storage.preferences.ExistStringPreferences
import com.valtavo.storage.preferences.IntPreferences
import com.valtavo.storage.preferences.JsonPreferences
import com.valtavo.storage.preferences.StringPreferences
import com.valtavo.utils.fromJson
import com.valtavo.utils.toJson

@Suppress("SpellCheckingInspection")
class VpnPreferencesStorage(context: Context) {

    companion object {
        /**
         * Names the single file that backs every value here; renaming it leaves existing stored
         * values behind in the old file.
         */
        private const val VPN_SETTINGS_PREF_NAME = "renvovel"
    }

    val preferences: SharedPreferences = context.getSharedPreferences(VPN_SETTINGS_PREF_NAME, Context.MODE_PRIVATE)


    /**
     * Runs on every construction, so adConfig and adConfigUpdateTime never outlive the creation of
     * a storage instance; apply makes the removal asynchronous.
     */
    init {
        preferences
            .edit()
            .remove("adConfig")
            .remove("adConfigUpdateTime")
            .apply()
    }

    var baseAuthUrl by ExistStringPreferences(preferences, "baseAuthUrl")

    /**
     * Only the preferences and key fields of these holders are used; the entity properties below
     * do their own JSON conversion.
     */
    private val startRequestEntityPrefs = JsonPreferences<StartRequestEntity>(preferences, "startRequestEntity")
    private val aclChangesEntityPrefs = JsonPreferences<AclChangesEntity>(preferences, "aclChangesEntity")
    private val appChangesEntityPrefs = JsonPreferences<AppChangesEntity>(preferences, "appChangesEntity")
    private val portsChangesEntityPrefs = JsonPreferences<PortsChangesEntity>(preferences, "portsChangesEntity")
    private val proxyChangesEntityPrefs = JsonPreferences<ProxyChangesEntity>(preferences, "proxyChangesEntity")


    val userAgent by ExistStringPreferences(preferences, "userAgent")
    val deviceId by ExistStringPreferences(preferences, "deviceId")

    var accessToken by StringPreferences(preferences, "authToken")
    var refreshToken by StringPreferences(preferences, "refreshToken")

    var baseUrl by StringPreferences(preferences, "baseUrl")
    var tariffId by StringPreferences(preferences, "tariffId")

    var appTimer by IntPreferences(preferences, "appTimer")

    /**
     * Stored as the string "true" or "false" rather than a Boolean; a missing key means true, and
     * any other text means false.
     */
    var isOnSystemStartup: Boolean
        get() = preferences.getString("isOnSystemStartup", "true") == "true"
        set(value) {
            val stringValue: String = if (value) "true" else "false"

            preferences.edit().putString("isOnSystemStartup", stringValue).apply()
        }

    /**
     * These flags are read-only here and default to false when the key is absent.
     */
    val isAutostart: Boolean
        get() = preferences.getString("isAutostart", "false") == "true"

    val isArpGuard: Boolean
        get() = preferences.getString("isArpGuard", "false") == "true"

    /**
     * A missing key reaches fromJson as an empty string; the setter writes toJson of the entity
     * even when it is null.
     */
    var startRequestEntity: StartRequestEntity?
        get() = fromJson(startRequestEntityPrefs.preferences.getString(startRequestEntityPrefs.key, "") ?: "", StartRequestEntity::class.java)
        set(entity) {
            startRequestEntityPrefs.preferences.edit().putString(startRequestEntityPrefs.key, toJson(entity, StartRequestEntity::class.java)).apply()
        }

    var aclChangesEntity: AclChangesEntity?
        get() = fromJson(aclChangesEntityPrefs.preferences.getString(aclChangesEntityPrefs.key, "") ?: "", AclChangesEntity::class.java)
        set(entity) {
            aclChangesEntityPrefs.preferences.edit().putString(aclChangesEntityPrefs.key, toJson(entity, AclChangesEntity::class.java)).apply()
        }

    var appChangesEntity: AppChangesEntity?
        get() = fromJson(appChangesEntityPrefs.preferences.getString(appChangesEntityPrefs.key, "") ?: "", AppChangesEntity::class.java)
        set(entity) {
            appChangesEntityPrefs.preferences.edit().putString(appChangesEntityPrefs.key, toJson(entity, AppChangesEntity::class.java)).apply()
        }

    var portsChangesEntity: PortsChangesEntity?
        get() = fromJson(portsChangesEntityPrefs.preferences.getString(portsChangesEntityPrefs.key, "") ?: "", PortsChangesEntity::class.java)
        set(entity) {
            portsChangesEntityPrefs.preferences.edit().putString(portsChangesEntityPrefs.key, toJson(entity, PortsChangesEntity::class.java)).apply()
        }

    var proxyChangesEntity: ProxyChangesEntity?
        get() = fromJson(proxyChangesEntityPrefs.preferences.getString(proxyChangesEntityPrefs.key, "") ?: "", ProxyChangesEntity::class.java)
        set(entity) {
            proxyChangesEntityPrefs.preferences.edit().putString(proxyChangesEntityPrefs.key, toJson(entity, ProxyChangesEntity::class.java)).apply()
        }

    // Merges the stored change entities over the saved start request
    private fun buildStartRequestEntity(): StartRequestEntity? {
        // With no saved start request there is nothing to merge, so null is returned.
        val requestEntity = startRequestEntity ?: return null
        // Each stored change entity replaces the matching base field only when non-null. For
        // example, with appChangesEntity saved and aclChangesEntity absent, the result carries the
        // new app changes and the old ACL. portsChangesEntity replaces openPortsEntity, and the
        // remaining fields are copied unchanged.
        return StartRequestEntity(
            appChangesEntity ?: requestEntity.appChangesEntity,
            aclChangesEntity ?: requestEntity.aclChangesEntity,
            proxyChangesEntity ?: requestEntity.proxyChangesEntity,
            requestEntity.blacklistPackageIds,
            requestEntity.isDnsProxingEnabled,
            portsChangesEntity ?: requestEntity.openPortsEntity,
            requestEntity.isProxyUdp,
            requestEntity.isProxyIcmp,
        )
    }

    /**
     * Change entities stay stored after the merge, so calling this again applies them again; when
     * no start request is saved, the setter receives null.
     */
    fun tryUpdateStartRequestEntity() {
        startRequestEntity = buildStartRequestEntity()
    }

    /**
     * Makes five separate apply calls; tokens, URLs, flags and the other delegated values stay in
     * place.
     */
    fun clear() {
        startRequestEntity = null
        aclChangesEntity = null
        appChangesEntity = null
        portsChangesEntity = null
        proxyChangesEntity = null
    }
}
