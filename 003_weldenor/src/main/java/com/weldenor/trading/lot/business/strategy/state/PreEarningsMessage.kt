/*
 * Declares the closed set of messages a pre-earnings scan can report: plain markers, running
 * counts, details of a loaded screening, and failures with an optional reason. Being sealed, it
 * lets a when over these messages be exhaustive.
 */
package com.weldenor.trading.lot.business.strategy.state

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

/**
 * Progress and outcome messages of the pre-earnings scan.
 */
sealed interface PreEarningsMessage : StrategyMessage {
    data object NoLicenseKey : PreEarningsMessage
    data object LoadingScreening : PreEarningsMessage
    /**
     * The two expiry Fridays are calendar dates with no time of day, while computedAt is an
     * instant.
     */
    data class ScreeningLoaded(
        val computedAt: Instant,
        val candidateCount: Int,
        val sp500Count: Int,
        val shortExpiryFriday: LocalDate,
        val longExpiryFriday: LocalDate,
    ) : PreEarningsMessage
    /**
     * reason is nullable, so a failure may carry no text.
     */
    data class ScreeningFetchFailed(val reason: String?) : PreEarningsMessage
    data object NoCandidates : PreEarningsMessage
    /**
     * done and total are plain counters, and nothing here keeps done within total.
     */
    data class CheckingExpirations(val done: Int, val total: Int) : PreEarningsMessage
    data class ExpirationsChecked(val ok: Int, val total: Int) : PreEarningsMessage
    data class ExpiryCheckFailed(val reason: String?) : PreEarningsMessage
    data object NoValidExpiries : PreEarningsMessage
    data class AnalyzingChains(val done: Int, val total: Int) : PreEarningsMessage
    data class ScanComplete(val tradeable: Int, val total: Int) : PreEarningsMessage
    data class ChainAnalysisFailed(val reason: String?) : PreEarningsMessage
}
