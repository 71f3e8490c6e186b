/*
 * States of the VPN connection, each giving a display string resource and four flags that tell
 * callers which actions currently apply. Unknown and Done behave the same: both show the ready
 * text and allow only start. Started is the only state that can be stopped or restarted. Stopped
 * and DisconnectInProgress allow nothing. StartInProgress counts as initialized but allows no
 * action.
 */
package com.renvovel.core.entity

import androidx.annotation.StringRes

import com.module.R

sealed class RenvoVelState(
    @StringRes val translation: Int
) {

    /**
     * True only for Started and StartInProgress.
     */
    abstract val isInitialized: Boolean

    /**
     * True only for Unknown and Done. Stopped is not startable.
     */
    abstract val isStartable: Boolean

    /**
     * True only for Started, so a start in progress cannot be stopped through this flag.
     */
    abstract val isStoppable: Boolean

    /**
     * Matches isStoppable in every state.
     */
    abstract val isRestartable: Boolean

    class Unknown : RenvoVelState(
        translation = R.string.ready
    ) {
        override val isInitialized: Boolean
            get() = false
        override val isStartable: Boolean
            get() = true
        override val isStoppable: Boolean
            get() = false
        override val isRestartable: Boolean
            get() = false
    }

    class Done : RenvoVelState(
        translation = R.string.ready
    ) {
        override val isInitialized: Boolean
            get() = false
        override val isStartable: Boolean
            get() = true
        override val isStoppable: Boolean
            get() = false
        override val isRestartable: Boolean
            get() = false
    }

    class Started : RenvoVelState(
        translation = R.string.connected
    ) {
        override val isInitialized: Boolean
            get() = true
        override val isStartable: Boolean
            get() = false
        override val isStoppable: Boolean
            get() = true
        override val isRestartable: Boolean
            get() = true
    }

    /**
     * Every flag is false here, the same as in DisconnectInProgress.
     */
    class Stopped : RenvoVelState(
        translation = R.string.disconnected
    ) {
        override val isInitialized: Boolean
            get() = false
        override val isStartable: Boolean
            get() = false
        override val isStoppable: Boolean
            get() = false
        override val isRestartable: Boolean
            get() = false
    }

    /**
     * Initialized but blocks start, stop and restart until the state changes.
     */
    class StartInProgress : RenvoVelState(
        translation = R.string.connection_in_progress
    ) {
        override val isInitialized: Boolean
            get() = true
        override val isStartable: Boolean
            get() = false
        override val isStoppable: Boolean
            get() = false
        override val isRestartable: Boolean
            get() = false
    }

    class DisconnectInProgress : RenvoVelState(
        translation = R.string.disconnection_in_progress
    ) {
        override val isInitialized: Boolean
            get() = false
        override val isStartable: Boolean
            get() = false
        override val isStoppable: Boolean
            get() = false
        override val isRestartable: Boolean
            get() = false
    }
}
