package com.module.vpn

/**
 * The core's log levels, by ordinal from the most to the least verbose.
 */
enum class LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
