/*
 * Defines the closed set of messages the Earnings strategy can report: API failures, no matching
 * expiration, rejected input, and order pricing and placement progress; being sealed lets a `when`
 * over them be exhaustive.
 */
package com.weldenor.trading.lot.business.strategy.state

import kotlinx.datetime.LocalDate

/**
 * Messages emitted by the Earnings strategy.
 */
sealed interface EarningsMessage : StrategyMessage {
    enum class ApiCall { EXPIRATIONS, OPTION_CHAIN }

    /**
     * `call` tells which of the two requests failed; `reason` may be null.
     */
    data class ApiError(val call: ApiCall, val reason: String?) : EarningsMessage

    data class NoExpirationFound(val targetDte: Int, val availableExpirations: List<LocalDate>) :
        EarningsMessage

    data class InvalidStrike(val input: String, val reason: String?) : EarningsMessage

    /**
     * `min` and `max` travel with the rejected input so the message can state the accepted range.
     */
    data class InvalidQuantity(val input: String, val min: Int, val max: Int) : EarningsMessage

    data object DeterminingNetMid : EarningsMessage

    data object NetMidUnavailable : EarningsMessage

    data class PlacingOrderWithLimit(val limit: String) : EarningsMessage

    data class ExecutionError(val reason: String?) : EarningsMessage
}
