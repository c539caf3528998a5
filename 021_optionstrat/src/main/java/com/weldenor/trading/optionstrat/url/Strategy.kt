/*
 * Classifies a list of legs as a named optionstrat strategy and turns the result into a build URL.
 * `detect` first sorts the option legs by right and by the sign of their size, and the underlying
 * legs by sign. It keeps only the factories whose declared bucket counts, stock flags and
 * expiration mode match exactly. It then asks those factories, in list order, to confirm the finer
 * details, and falls back to `CustomStrategy` when none returns a result. Each subclass supplies
 * `urlPath` and `legs`, which `buildUrl` combines with the underlying ticker and the formatted
 * legs.
 */
package com.weldenor.trading.optionstrat.url

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Underlying

/**
 * Optionstrat-Strategie mit Detektion und URL-Bau.
 */
sealed class Strategy {

    // region Factory Registry
    companion object {
        /** Alle Strategie-Factories in Prüfreihenfolge (die erste passende gewinnt). */
        val factories: List<StrategyFactory> = listOf(
            LongCallStrategy,
            LongPutStrategy,
            CoveredCallStrategy,
            ProtectivePutStrategy,
            BullPutSpreadStrategy,
            BearCallSpreadStrategy,
            IronButterflyStrategy,
            IronCondorStrategy,
            LongPutButterflyStrategy,
            LongCallButterflyStrategy,
            // Multi-Expiration: Diagonals oder Calendars
            CalendarCallSpreadStrategy,
            CalendarPutSpreadStrategy,
            DiagonalCallSpreadStrategy,
            DiagonalPutSpreadStrategy,
            BullCallSpreadStrategy,
            BearPutSpreadStrategy,
            InverseIronButterflyStrategy,
            InverseIronCondorStrategy,
            ShortPutButterflyStrategy,
            ShortCallButterflyStrategy,
            StraddleStrategy,
            StrangleStrategy,
            ShortStraddleStrategy,
            ShortStrangleStrategy,
            CollarStrategy,
            ShortPutStrategy,
            ShortCallStrategy,
            LongCallCondorStrategy,
            LongPutCondorStrategy,
            PutBrokenWingStrategy,
            InverseCallBrokenWingStrategy,
            PutRatioBackspreadStrategy,
            CallBrokenWingStrategy,
            InversePutBrokenWingStrategy,
            CoveredShortStraddleStrategy,
            CoveredShortStrangleStrategy,
            ShortCallCondorStrategy,
            ShortPutCondorStrategy,
            BullCallLadderStrategy,
            BearCallLadderStrategy,
            BullPutLadderStrategy,
            BearPutLadderStrategy,
            JadeLizardStrategy,
            ReverseJadeLizardStrategy,
            CallRatioBackspreadStrategy,
            // Ratio-Spreads
            CallRatioSpreadStrategy,
            PutRatioSpreadStrategy,
            // Synthetics
            LongSyntheticFutureStrategy,
            ShortSyntheticFutureStrategy,
            SyntheticPutStrategy,
            // Stock
            LongStockStrategy,
            ShortStockStrategy,
            // Combo
            LongComboStrategy,
            ShortComboStrategy,
            StripStrategy,
            StrapStrategy,
            GutsStrategy,
            ShortGutsStrategy,
            // Multi-Expiration
            DoubleDiagonalStrategy,
        )

        /**
         * Erkennt die Strategie aus einer Liste von Legs.
         */
        fun detect(legs: List<OsLeg>): Strategy {
            // Legs that are neither option legs nor underlying legs land in no bucket, so the
            // count matching ignores them; they are still kept in the `CustomStrategy` fallback.
            val optionLegs = legs.filterIsInstance<OsOptionLeg>()
            val stockLegs = legs.filterIsInstance<OsUnderlyingLeg>()

            // A leg with size exactly zero is neither long nor short, so it drops out of every
            // bucket. For example, a call of size 1 counts as a long call and a put of size -2
            // counts as a short put.
            val longCalls = optionLegs.filter { it.option.right == Right.CALL && it.size > XBigNum.ZERO }
            val shortCalls = optionLegs.filter { it.option.right == Right.CALL && it.size < XBigNum.ZERO }
            val longPuts = optionLegs.filter { it.option.right == Right.PUT && it.size > XBigNum.ZERO }
            val shortPuts = optionLegs.filter { it.option.right == Right.PUT && it.size < XBigNum.ZERO }
            // Only whether stock is present is compared below, not how many stock legs there are,
            // so two long stock legs still satisfy `longStock = true`.
            val longStocks = stockLegs.filter { it.size > XBigNum.ZERO }
            val shortStocks = stockLegs.filter { it.size < XBigNum.ZERO }

            // Expirations aus den Option-Legs (Stocks haben kein Expiration)
            val allExpirations = optionLegs.map { it.option.expiration }.distinct()
            // With no option legs (stock only) the list is empty and this is true, so a stock-only
            // input counts as single-expiration. A factory with `multipleExpirations = true`
            // matches only when at least two distinct expirations exist.
            val singleExpiration = allExpirations.size <= 1

            // Matching: Leg-Verteilung muss exakt übereinstimmen
            val matching = factories.filter { f ->
                f.longCallLegs == longCalls.size &&
                f.shortCallLegs == shortCalls.size &&
                f.longPutLegs == longPuts.size &&
                f.shortPutLegs == shortPuts.size &&
                f.longStock == longStocks.isNotEmpty() &&
                f.shortStock == shortStocks.isNotEmpty() &&
                f.multipleExpirations != singleExpiration
            }

            // Factory detect versucht zu matchen (strikes, types, etc.)
            return matching.firstNotNullOfOrNull { it.detect(longCalls, shortCalls, longPuts, shortPuts, longStocks, shortStocks) }
                ?: CustomStrategy(legs)
        }
    }
    // endregion

    /** Pfad-Segment für die Strategie in der optionstrat URL. */
    abstract val urlPath: String

    /** Legs der Strategie. */
    abstract val legs: List<OsLeg>

    /** Underlying-Ticker für die URL (Future werden als "/&lt;FAM&gt;&lt;Code&gt;&lt;YY&gt;" dargestellt). */
    private val underlyingTicker: String
        get() = legs.underlying.toOptionStratTicker()

    /** Future → "/<FAM><Code><YY>" (z.B. "/ESH26"), alle anderen → tickerSymbol. */
    private fun Underlying.toOptionStratTicker(): String =
        if (this is Future) "/${family.rootSymbol}${monthCode}${year % 100}"
        else tickerSymbol

    /** Baut die vollständige optionstrat URL. */
    fun buildUrl(): String {
        // For a `Future` the ticker is built from the family root symbol, the month code and `year
        // % 100` (2026 gives 26); any other underlying uses its `tickerSymbol`. The ticker is
        // URL-encoded before it is placed as a path segment.
        val underlying = underlyingTicker.urlEncoded()
        // This throws `IllegalArgumentException` if any leg is an `OsUnresolvedFutureOptionLeg`,
        // so a URL is produced only when every leg is resolved.
        val legsStr = buildLegs()
        // The parts are joined in the fixed order: strategy path, then encoded ticker, then the
        // comma-separated legs.
        return "https://optionstrat.com/build/$urlPath/$underlying/$legsStr"
    }

    /** Legs formatiert und kommagetrennt. */
    private fun buildLegs(): String =
        legs.joinToString(",") { leg ->
            when (leg) {
                is OsOptionLeg -> leg.option.formatLeg(leg.size, leg.price)
                is OsUnderlyingLeg -> leg.underlying.formatLeg(leg.size, leg.price)
                is OsUnresolvedFutureOptionLeg ->
                    throw IllegalArgumentException("Unaufgelöstes Future-Leg kann nicht serialisiert werden (Verfallsdatum fehlt): $leg")
            }
        }
}
