package com.module.vpn.entity

import kotlinx.serialization.Serializable

/**
 * The whitelist itself is never null, though it may be empty.
 */
@Serializable
data class AppChangesEntity(
    val appsWhitelist: List<String>,
)
