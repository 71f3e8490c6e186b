package com.renvovel.core.entity

/**
 * The user refused the VPN consent, or there was no activity to ask it from.
 */
class PermissionDeniedException : Exception("VPN permission denied")
