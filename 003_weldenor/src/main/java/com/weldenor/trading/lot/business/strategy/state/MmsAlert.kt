package com.weldenor.trading.lot.business.strategy.state

/**
 * MMS-specific alerts.
 */
sealed interface MmsAlert : StrategyAlert {

    /**
     * One of the spread legs failed.
     */
    data class LegFailed(
        val order: OrderLabel,
        val event: OrderEvent,
        val brokerReason: String?,
    ) : MmsAlert

    /**
     * Long leg filled followed by short leg failing.
     */
    data class ShortFailedAfterLongFill(
        val event: OrderEvent,
        val brokerReason: String?,
    ) : MmsAlert
}
