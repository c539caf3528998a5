package com.weldenor.trading.lot.business.strategy.state

import kotlinx.datetime.LocalDate

/** Reason attached to a pre-earnings chain analysis result. */
sealed interface PreEarningsNote {
    data object NoSpotPrice : PreEarningsNote
    /**
     * Holds the failure text, or null when none was given.
     */
    data class ChainError(val reason: String?) : PreEarningsNote
    /**
     * Carries the expiry whose chain came back with no contracts, so the date can be shown.
     */
    data class EmptyChain(val expiry: LocalDate) : PreEarningsNote
    data object NoTwsConnection : PreEarningsNote
    /** No usable market data was available. */
    data object NoMarketData : PreEarningsNote
    /** The strike band search timed out. */
    data object BandSearchTimeout : PreEarningsNote
}
