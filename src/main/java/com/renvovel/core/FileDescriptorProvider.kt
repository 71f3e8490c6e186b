package com.renvovel.core

/**
 * Opens the tunnel described by the configuration and returns its file descriptor.
 */
interface FileDescriptorProvider {
    fun provide(config: VpnServiceConfiguration): Int
}
