/*
 * Models the states an EGS order can be in as a closed set; isError is false by default, and only
 * Cancelled, Rejected and Failed override it to true.
 */
package com.weldenor.trading.lot.business.strategy.state

sealed interface EgsOrderStatus {
    val isError: Boolean get() = false

    data object Pending : EgsOrderStatus
    data object Working : EgsOrderStatus
    data object Filled : EgsOrderStatus

    /**
     * Keeps the default isError of false, unlike Cancelled.
     */
    data object NotTransmitted : EgsOrderStatus
    data object Cancelled : EgsOrderStatus {
        override val isError: Boolean = true
    }

    data class Rejected(val reason: String) : EgsOrderStatus {
        override val isError: Boolean = true
    }

    data class Failed(val reason: StrategyMessage) : EgsOrderStatus {
        override val isError: Boolean = true
    }
}
