/*
 * Persists VPN settings and session data in a private SharedPreferences file, exposing each value
 * as a property delegated to a typed preference helper under a fixed key. JSON entries hold a base
 * start request and separate pending change entities for ACLs, apps, ports and proxy.
 * tryUpdateStartRequestEntity merges pending changes over the base request and writes the result
 * back, while clear resets the request and the change entities.
 */
package com.module.vpn.storage

import android.content.Context
import android.content.SharedPreferences
import com.module.vpn.entity.AclChangesEntity
import com.module.vpn.entity.AppChangesEntity
import com.module.vpn.entity.PortsChangesEntity
import com.module.vpn.entity.ProxyChangesEntity
import com.module.vpn.entity.StartRequestEntity
import com.module.vpn.storage.preferences.ExistStringPreferences
import com.module.vpn.storage.preferences.IntPreferences
import com.module.vpn.storage.preferences.JsonPreferences
import com.module.vpn.storage.preferences.StringPreferences

class VpnPreferencesStorage(
    context: Context,
) {

    companion object {

        private const val VPN_SETTINGS_PREF_NAME = "renvovel"
    }

    private val preferences: SharedPreferences =
        context.getSharedPreferences(VPN_SETTINGS_PREF_NAME, Context.MODE_PRIVATE)

    /**
     * preferences is declared above this block, so it is already initialized here. This runs on
     * every construction, and apply writes the removal asynchronously.
     */
    init {
        // Очищаем предыдущую настройку рекламы
        preferences.edit()
            .remove("adConfig")
            .remove("adConfigUpdateTime")
            .apply()
    }

    private val baseAuthUrlDelegate = ExistStringPreferences(preferences, "baseAuthUrl")
    private val startRequestEntityDelegate =
        JsonPreferences<StartRequestEntity>(preferences, "startRequestEntity")

    private val aclChangesEntityDelegate =
        JsonPreferences<AclChangesEntity>(preferences, "aclChangesEntity")

    private val appChangesEntityDelegate =
        JsonPreferences<AppChangesEntity>(preferences, "appChangesEntity")

    private val portsChangesEntityDelegate =
        JsonPreferences<PortsChangesEntity>(preferences, "portsChangesEntity")

    private val proxyChangesEntityDelegate =
        JsonPreferences<ProxyChangesEntity>(preferences, "proxyChangesEntity")

    private val userAgentDelegate = ExistStringPreferences(preferences, "userAgent")
    private val deviceIdDelegate = ExistStringPreferences(preferences, "deviceId")

    /**
     * The access token lives under the key "authToken", so changing that key would lose tokens
     * that are already saved.
     */
    private val accessTokenDelegate = StringPreferences(preferences, "authToken")
    private val refreshTokenDelegate = StringPreferences(preferences, "refreshToken")

    private val baseUrlDelegate = StringPreferences(preferences, "baseUrl")
    private val tariffIdDelegate = StringPreferences(preferences, "tariffId")
    private val appTimerDelegate = IntPreferences(preferences, "appTimer")

    var baseAuthUrl: String by baseAuthUrlDelegate

    //TODO: вынести во внутрений интерфейс
    var isOnSystemStartup: Boolean
        get() = preferences.getString("isOnSystemStartup", "true") == "true"
        set(value) {
            // Stored as the string "true" or "false" rather than a boolean. The getter treats a
            // missing key as true and any other string as false.
            preferences.edit()
                .putString("isOnSystemStartup", if (value) "true" else "false")
                .apply()
        }

    //TODO: вынести во внутрений интерфейс
    val isAutostart: Boolean
        get() = preferences.getString("isAutostart", "false") == "true"

    //TODO: вынести во внутрений интерфейс
    val isArpGuard: Boolean
        get() = preferences.getString("isArpGuard", "false") == "true"

    var startRequestEntity: StartRequestEntity? by startRequestEntityDelegate


    var aclChangesEntity: AclChangesEntity? by aclChangesEntityDelegate

    var appChangesEntity: AppChangesEntity? by appChangesEntityDelegate

    var portsChangesEntity: PortsChangesEntity? by portsChangesEntityDelegate

    var proxyChangesEntity: ProxyChangesEntity? by proxyChangesEntityDelegate

    val userAgent: String by userAgentDelegate

    val deviceId: String by deviceIdDelegate

    var accessToken: String? by accessTokenDelegate

    var refreshToken: String? by refreshTokenDelegate

    var baseUrl: String? by baseUrlDelegate

    var tariffId: String? by tariffIdDelegate

    var appTimer: Int by appTimerDelegate

    /**
     * Returns null when no base request is stored, which makes tryUpdateStartRequestEntity write
     * null back. Otherwise each non-null pending change replaces its field. For example, with only
     * portsChangesEntity saved, the apps, ACL and proxy values stay as stored and the ports are
     * replaced. The blacklist and the DNS, UDP and ICMP flags always come from the stored request.
     */
    private fun buildStartRequestEntity(): StartRequestEntity? {
        val startRequestEntity = this.startRequestEntity ?: return null

        return StartRequestEntity(
            appChangesEntity = appChangesEntity ?: startRequestEntity.appChangesEntity,
            aclChangesEntity = aclChangesEntity ?: startRequestEntity.aclChangesEntity,
            proxyChangesEntity = proxyChangesEntity ?: startRequestEntity.proxyChangesEntity,
            blacklistPackageIds = startRequestEntity.blacklistPackageIds,
            isDnsProxingEnabled = startRequestEntity.isDnsProxingEnabled,
            openPortsEntity = portsChangesEntity ?: startRequestEntity.openPortsEntity,
            isProxyUdp = startRequestEntity.isProxyUdp,
            isProxyIcmp = startRequestEntity.isProxyIcmp
        )
    }

    /**
     * Pending change entities are not reset here, so they keep overriding the base on later calls
     * until clear runs.
     */
    fun tryUpdateStartRequestEntity() {
        startRequestEntity = buildStartRequestEntity()
    }

    /**
     * Tokens, URLs, tariff, timer and identifiers are left untouched.
     */
    fun clear() {
        startRequestEntity = null
        aclChangesEntity = null
        appChangesEntity = null
        portsChangesEntity = null
        proxyChangesEntity = null
    }
}
