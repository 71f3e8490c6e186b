/*
 * Stores VPN settings, auth tokens and pending configuration changes in one private
 * SharedPreferences file. Most values are properties delegated to preference helpers keyed by
 * string names, while the startup, autostart and ARP flags are read directly as "true"/"false"
 * strings. Pending ACL, app, port and proxy change entities are kept apart from the start request
 * entity. tryUpdateStartRequestEntity merges those changes into it, and clear removes all five
 * entities.
 */
package com.dorvino.android.storage

import android.content.Context
import android.content.SharedPreferences
import com.dorvino.android.module.entity.AclChangesEntity
import com.dorvino.android.module.entity.AppChangesEntity
import com.dorvino.android.module.entity.PortsChangesEntity
import com.dorvino.android.module.entity.ProxyChangesEntity
import com.dorvino.android.module.entity.StartRequestEntity
import com.dorvino.android.storage.preferences.ExistStringPreferences
import com.dorvino.android.storage.preferences.IntPreferences
import com.dorvino.android.storage.preferences.JsonPreferences
import com.dorvino.android.storage.preferences.StringPreferences

class VpnPreferencesStorage(context: Context) {

    /**
     * Must stay declared above the init block and the delegate fields: Kotlin runs initializers in
     * declaration order, and each of them reads this instance.
     */
    val preferences: SharedPreferences =
            context.getSharedPreferences(VPN_SETTINGS_PREF_NAME, Context.MODE_PRIVATE)

    init {
        // drop stored ad config entries
        preferences.edit().remove("adConfig").remove("adConfigUpdateTime").apply()
    }

    private val startRequestEntityPreferences =
            JsonPreferences<StartRequestEntity>(preferences, "startRequestEntity")

    private val aclChangesEntityPreferences =
            JsonPreferences<AclChangesEntity>(preferences, "aclChangesEntity")

    private val appChangesEntityPreferences =
            JsonPreferences<AppChangesEntity>(preferences, "appChangesEntity")

    private val portsChangesEntityPreferences =
            JsonPreferences<PortsChangesEntity>(preferences, "portsChangesEntity")

    private val proxyChangesEntityPreferences =
            JsonPreferences<ProxyChangesEntity>(preferences, "proxyChangesEntity")

    var baseAuthUrl: String by ExistStringPreferences(preferences, "baseAuthUrl")

    /**
     * Stored as a string rather than a boolean. A missing key reads as true, and any stored value
     * other than "true" reads as false.
     */
    val isOnSystemStartup: Boolean
        get() = preferences.getString("isOnSystemStartup", "true") == "true"

    /**
     * Writes the same string form that isOnSystemStartup parses.
     */
    fun setOnSystemStartup(onSystemStartup: Boolean) {
        preferences.edit()
            .putString("isOnSystemStartup", if (onSystemStartup) "true" else "false")
            .apply()
    }

    /**
     * Read-only in this class. Only the exact string "true" gives true; a missing key or any other
     * value gives false.
     */
    val isAutostart: Boolean
        get() = when(preferences.getString("isAutostart", "false")) {
            "true" -> true
            "false" -> false
            else -> false
        }



    /**
     * Parsed the same way as isAutostart.
     */
    val isArpGuard: Boolean
        get() = when(preferences.getString("isArpGuard", "false")) {
            "true" -> true
            "false" -> false
            else -> false
        }


    var startRequestEntity: StartRequestEntity? by startRequestEntityPreferences

    var aclChangesEntity: AclChangesEntity? by aclChangesEntityPreferences

    var appChangesEntity: AppChangesEntity? by appChangesEntityPreferences

    var portsChangesEntity: PortsChangesEntity? by portsChangesEntityPreferences

    var proxyChangesEntity: ProxyChangesEntity? by proxyChangesEntityPreferences


    val userAgent: String by ExistStringPreferences(preferences, "userAgent")

    val deviceId: String by ExistStringPreferences(preferences, "deviceId")

    var accessToken: String? by StringPreferences(preferences, "authToken")

    var refreshToken: String? by StringPreferences(preferences, "refreshToken")

    var baseUrl: String? by StringPreferences(preferences, "baseUrl")

    var tariffId: String? by StringPreferences(preferences, "tariffId")

    var appTimer: Int by IntPreferences(preferences, "appTimer")


    /**
     * Returns null when no start request is stored. Otherwise each stored change entity replaces
     * its matching field, and a missing one keeps the old value. For example, with only
     * aclChangesEntity stored, the result has the new ACL while apps, proxy and ports come from
     * the old entity. Ports changes go into openPortsEntity. The blacklist, DNS and UDP/ICMP
     * fields are always copied unchanged.
     */
    private fun buildStartRequestEntity(): StartRequestEntity? {
        val oldEntity = startRequestEntity ?: return null
        return StartRequestEntity(
                appChangesEntity ?: oldEntity.appChangesEntity,
                aclChangesEntity ?: oldEntity.aclChangesEntity,
                proxyChangesEntity ?: oldEntity.proxyChangesEntity,
                oldEntity.blacklistPackageIds,
                oldEntity.isDnsProxingEnabled,
                portsChangesEntity ?: oldEntity.openPortsEntity,
                oldEntity.isProxyUdp,
                oldEntity.isProxyIcmp
        )
    }

    /**
     * With no stored start request this writes null back, so the stored state stays empty. The
     * change entities are not removed by the merge.
     */
    fun tryUpdateStartRequestEntity() {
        startRequestEntity = buildStartRequestEntity()
    }

    /**
     * Removes only the five JSON entities. Tokens, URLs, device id, timer and flags stay stored.
     */
    fun clear() {
        startRequestEntity = null
        aclChangesEntity = null
        appChangesEntity = null
        portsChangesEntity = null
        proxyChangesEntity = null
    }

    companion object {
        /**
         * Name of the SharedPreferences file that backs every property in this class.
         */
        private const val VPN_SETTINGS_PREF_NAME = "renvovel"
    }
}
