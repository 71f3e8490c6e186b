/*
 * Errors the VPN core reports, each with a string resource for display and an optional message.
 */
package com.renvovel.core.entity

import androidx.annotation.StringRes

import com.module.R

sealed class RenvoVelError(
    val error: String? = null,
    @StringRes val translation: Int
) {
    /**
     * The type is the subclass simple name, such as "Auth". For Connection the error is always
     * null.
     */
    fun toErrorBody(): Map<String, String?> = mapOf(
        "type" to javaClass.simpleName,
        "error" to error
    )

    class Auth(error: String? = null) : RenvoVelError(
        error = error,
        translation = R.string.vpn_auth_error
    )

    class Connection : RenvoVelError(
        translation = R.string.vpn_connection_error
    )
}
