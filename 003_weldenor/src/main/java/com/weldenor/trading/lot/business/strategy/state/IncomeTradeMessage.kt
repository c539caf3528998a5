package com.weldenor.trading.lot.business.strategy.state

/**
 * Sealed, so a `when` over these messages can be exhaustive without an else branch, and adding a
 * variant makes every such `when` fail to compile until it is handled.
 */
sealed interface IncomeTradeMessage : StrategyMessage {

    /** Contracts & quantity are being determined, optionally from current prices. */
    data class DeterminingContractsAndQuantity(val fromCurrentPrices: Boolean = false) : IncomeTradeMessage

    /** The premium is not valid. */
    data class InvalidPremium(val premium: Double) : IncomeTradeMessage

    /** No short put lies inside the given delta range. */
    data class NoShortPutInDeltaRange(val deltaFrom: Double, val deltaTo: Double) : IncomeTradeMessage

    /** Size and/or symbol differ from the previous setup. */
    data class SetupChanged(
        val size: Int, val symbol: String, val previousSize: Int, val previousSymbol: String,
    ) : IncomeTradeMessage

    /**
     * A data object rather than a class, since it carries no details; every use is the same
     * instance and compares equal.
     */
    data object CheckFailed : IncomeTradeMessage

    // ── Order status ──────────────────────────────────────────────────

    /** The order has no status. */
    data class NoOrderStatus(val order: OrderLabel) : IncomeTradeMessage

    /** A replace was rejected, with the broker's reason if one was given. */
    data class ReplaceRejected(val order: OrderLabel, val brokerReason: String?) : IncomeTradeMessage

    /** The order was not transmitted. */
    data class OrderNotTransmitted(val order: OrderLabel) : IncomeTradeMessage

    /** The order is already filled. */
    data class OrderAlreadyFilled(val order: OrderLabel) : IncomeTradeMessage

    /** The order was partially cancelled. */
    data class OrderPartiallyCancelled(val order: OrderLabel) : IncomeTradeMessage

    /** The order is partially filled. */
    data class OrderPartiallyFilled(val order: OrderLabel) : IncomeTradeMessage
}
