package com.weldenor.trading.lot.business.strategy.state

/**
 * Risk warnings raised by a strategy.
 * Shared by all strategies; strategy-specific warnings extend this interface.
 */
sealed interface StrategyAlert {
    /** A protective stop is no longer active at the broker. */
    data class StopLossInactive(val event: OrderEvent, val brokerReason: String? = null) : StrategyAlert

    /**
     * A non-stop safety order is no longer active at the broker. [order] names which order it is.
     */
    data class ProtectionInactive(
        val order: OrderLabel,
        val event: OrderEvent,
        val brokerReason: String? = null,
    ) : StrategyAlert

    /**
     * The entry order failed at the broker.
     */
    data class EntryFailed(val event: OrderEvent, val brokerReason: String?) : StrategyAlert
}
