package com.weldenor.trading.lot.business.strategy

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * One journal row of the SPX iron condor strategy.
 *
 * Two row kinds:
 * - **No-trade row**: every entry and exit field is null and the no-trade reason fills the
 *   reason column behind [EXIT_NO_TRADE_PREFIX], so skipped days stay distinct from trades.
 * - **Trade row**: entry/exit marks plus outcome.
 */
@Serializable
data class SpxIronCondorJournalEntry(
    val date: String,                    // ISO trade date

    // Filter outcome
    val signalTrade: Boolean?,
    val netRank: Double?,
    val hhiRank: Double?,

    // Entry snapshot (null on no-trade rows)
    val spot1030: Double?,
    val shortPut: Double?,
    val longPut: Double?,
    val shortCall: Double?,
    val longCall: Double?,
    val deltaPut: Double?,
    val deltaCall: Double?,
    val midAtEntry: Double?,
    val fillCredit: Double?,
    val fillTime: String?,

    val slippageVsMid: Double?,

    // Stop + exit
    val stopLevel: Double?,
    val exitReason: String,              // Expired | Stop | Abort | NoTrade: ...
    val exitTime: String?,
    val exitPrice: Double?,

    // Outcome
    val pnlPerContract: Double?,
    val contracts: Int?,
    val pnlTotal: Double?,

    // Post-analysis diagnostics
    val maxAdverseComboMid: Double?,

    // Trade UUID; optional trailing column, defaults to null
    val tradeUuid: String? = null
) {
    /**
     * Exit reasons are free strings, so these constants are the only values the other code can
     * match on; a new exit kind needs its own constant here.
     */
    companion object {
        const val EXIT_EXPIRED = "Expired"
        const val EXIT_STOP = "Stop"
        const val EXIT_ABORT = "Abort"
        /**
         * The colon ends the marker; noTrade appends the reason right after it with no space, e.g.
         * reason "holiday" gives "NoTrade:holiday".
         */
        const val EXIT_NO_TRADE_PREFIX = "NoTrade:"

        /** Builds the all-null no-trade row carrying [reason] (newlines collapsed to spaces). */
        fun noTrade(
            date: LocalDate,
            reason: String,
            signalTrade: Boolean? = null,
            netRank: Double? = null,
            hhiRank: Double? = null
        ): SpxIronCondorJournalEntry =
            SpxIronCondorJournalEntry(
                date = date.toString(),
                signalTrade = signalTrade,
                netRank = netRank,
                hhiRank = hhiRank,
                spot1030 = null,
                shortPut = null,
                longPut = null,
                shortCall = null,
                longCall = null,
                deltaPut = null,
                deltaCall = null,
                midAtEntry = null,
                fillCredit = null,
                fillTime = null,
                slippageVsMid = null,
                stopLevel = null,
                exitReason = EXIT_NO_TRADE_PREFIX + reason.replace('\n', ' '),
                exitTime = null,
                exitPrice = null,
                pnlPerContract = null,
                contracts = null,
                pnlTotal = null,
                maxAdverseComboMid = null
            )
    }

    /**
     * A row counts as a trade unless its exit reason begins with "NoTrade:", so a trade's exit
     * reason must never carry that prefix or the row will read as a skipped day.
     */
    val isTrade: Boolean get() = !exitReason.startsWith(EXIT_NO_TRADE_PREFIX)
}
