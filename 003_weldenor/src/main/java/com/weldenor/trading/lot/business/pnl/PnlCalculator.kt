/*
 * Turns a list of executions into a PnL snapshot. calculate runs the FIFO pass, sums settlement
 * per contract and picks a currency per contract, then hands all three to buildSnapshot.
 * buildSnapshot groups positions by contract and computes realized, unrealized, settlement and
 * commission figures in each contract's currency. It converts them to the global currency with
 * ConversionManager rates, using a rate of one when no rate is found. Closed positions use the
 * rate of their exit date in New York time, while unrealized PnL and unattributed settlement use
 * the current rate. Nothing is kept between calls.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Cfd
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.business.conversion.ConversionManager
import com.weldenor.trading.lot.business.entity.ExecutionDB
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Calculates PnL snapshots from executions using FIFO algorithm.
 *
 * This is a stateless calculator - each calculate() call builds a fresh
 * PnL snapshot from the given executions.
 *
 * Dual Currency Support:
 * - currencySymbol: Currency of trades for a symbol
 * - currencyGlobal: User's system currency
 * - Conversion rates come from ConversionManager
 */
object PnlCalculator {

    /** Fixed timezone for FX date alignment */
    private val FX_TIMEZONE = TimeZone.of("America/New_York")

    /**
     * Applies FIFO to [executions] and builds a PnL snapshot.
     *
     * @param executions  Executions to evaluate; an empty list yields an empty snapshot
     * @param currentPrices  Current contract prices used for unrealized PnL
     * @param timestamp  Timestamp passed to the FIFO evaluation
     * @param currencyGlobal  System currency the snapshot is reported in
     */
    fun calculate(
        executions: List<ExecutionDB>,
        currentPrices: Map<Contract, XBigNum> = emptyMap(),
        timestamp: Instant? = null,
        currencyGlobal: String,
    ): PnL {
        // An empty list skips the FIFO pass and every rate lookup; the empty snapshot only gets
        // the requested global currency.
        if (executions.isEmpty()) {
            return PnL.EMPTY.copy(currencyGlobal = currencyGlobal)
        }

        // The three inputs below are each derived from the same executions independently, so their
        // order does not matter.
        val fifoResult = toAllPositions(executions, timestamp)
        val settlementByContract = computeSettlementByContract(executions)
        val currencyBySymbol = buildCurrencyBySymbol(executions)

        return buildSnapshot(
            fifoResult = fifoResult,
            currentPrices = currentPrices,
            currencyGlobal = currencyGlobal,
            settlementByContract = settlementByContract,
            currencyBySymbol = currencyBySymbol
        )
    }

    /**
     * The default empty maps mean no unrealized PnL (no prices), zero settlement, and a currency
     * taken from the contract itself or else the global one.
     */
    fun buildSnapshot(
        fifoResult: PnlRealized,
        currentPrices: Map<Contract, XBigNum> = emptyMap(),
        currencyGlobal: String,
        settlementByContract: Map<Contract, XBigNum> = emptyMap(),
        currencyBySymbol: Map<Contract, String> = emptyMap()
    ): PnL {
        val bySymbol = mutableMapOf<Contract, SymbolPnl>()
        val closedBySymbol = fifoResult.closedPositions.groupBy { it.contract }
        val openBySymbol = fifoResult.openPositions.groupBy { it.contract }
        // Only contracts that have a closed or open position are visited, so a contract present
        // only in settlementByContract adds nothing to the totals.
        val symbols = (closedBySymbol.keys + openBySymbol.keys).toSet()

        // === TOTALS: In symbol currency (sum across all symbols) ===
        var totalRealizedSymbolCurrency = XBigNum.ZERO
        var totalUnrealizedSymbolCurrency = XBigNum.ZERO
        var totalSettlementSymbolCurrency = XBigNum.ZERO
        var totalCommissionSymbolCurrency = XBigNum.ZERO

        // === TOTALS: In system currency (converted) ===
        var totalRealizedGlobal = XBigNum.ZERO
        var totalUnrealizedGlobal = XBigNum.ZERO
        var totalSettlementGlobal = XBigNum.ZERO
        var totalCommissionGlobal = XBigNum.ZERO

        for (symbol in symbols) {
            val closedPositions = closedBySymbol[symbol] ?: emptyList()
            val openPositions = openBySymbol[symbol] ?: emptyList()
            // Currency is resolved from the executions first, then from the contract type, then
            // the global currency; e.g. a contract with no execution currency and no contract
            // currency is treated as already global.
            val currencySymbol = currencyBySymbol[symbol] ?: symbol.currencyOrNull() ?: currencyGlobal
            // A blank currency is treated like the global one, so no rate is looked up for it.
            val needsConversion = currencySymbol != currencyGlobal && currencySymbol.isNotBlank()

            // === In symbol currency (raw from FIFO) ===
            val realizedPnlSymbolCurrency = closedPositions.fold(XBigNum.ZERO) { acc, pos -> acc.plus(pos.pnl) }
            val settlementSymbolCurrency = settlementByContract[symbol] ?: XBigNum.ZERO
            val commissionSymbolCurrency = closedPositions.fold(XBigNum.ZERO) { acc, pos -> acc.plus(pos.commission) }

            // === Unrealized PnL in symbol currency ===
            val currentPrice = currentPrices[symbol]
            // Each open lot adds quantity × (current − entry) × multiplier with signed quantity,
            // so shorts gain when price falls: −2 × (90 − 100) × 50 = 1000. Without a current
            // price the contract's unrealized PnL is zero.
            val unrealizedPnlSymbolCurrency = if (currentPrice != null) {
                openPositions.fold(XBigNum.ZERO) { sum, pos ->
                    sum.plus(pos.quantity.times(currentPrice.minus(pos.entryPrice)).times(pos.multiplier))
                }
            } else {
                XBigNum.ZERO
            }

            // === Convert to system currency ===
            val realizedPnlGlobal: XBigNum
            val commissionGlobal: XBigNum
            val settlementGlobal: XBigNum

            if (needsConversion) {
                var realizedG = XBigNum.ZERO
                var commissionG = XBigNum.ZERO
                var settlementG = XBigNum.ZERO
                // Closed positions use the FX rate of their exit date
                for (pos in closedPositions) {
                    // The exit instant becomes a calendar date in FX_TIMEZONE so the rate of that
                    // trading day is fetched.
                    val tradeDate = pos.exitTimestamp.toTradeDate()
                    // A missing rate falls back to one, so the amount is added unconverted.
                    val fxRate = ConversionManager.getRateOrNull(currencySymbol, currencyGlobal, tradeDate) ?: XBigNum.ONE
                    realizedG = realizedG.plus(pos.pnl.times(fxRate))
                    commissionG = commissionG.plus(pos.commission.times(fxRate))
                    settlementG = settlementG.plus((pos.settlement ?: XBigNum.ZERO).times(fxRate))
                }
                // Remaining settlement not attributed to any closed position uses the current FX rate
                val closedSettlement = closedPositions.fold(XBigNum.ZERO) { acc, pos -> acc.plus(pos.settlement ?: XBigNum.ZERO) }
                // Settlement summed from executions minus the part carried on closed positions;
                // e.g. 300 total with 200 on closed positions leaves 100, converted at the current
                // rate.
                val remainingSettlement = settlementSymbolCurrency.minus(closedSettlement)
                if (remainingSettlement != XBigNum.ZERO) {
                    val currentFxRate = ConversionManager.getRateOrNull(currencySymbol, currencyGlobal, null) ?: XBigNum.ONE
                    settlementG = settlementG.plus(remainingSettlement.times(currentFxRate))
                }
                realizedPnlGlobal     = realizedG
                commissionGlobal      = commissionG
                settlementGlobal      = settlementG
            } else {
                // Same currency (or blank): the global figures are the symbol-currency figures
                // unchanged.
                realizedPnlGlobal     = realizedPnlSymbolCurrency
                commissionGlobal      = commissionSymbolCurrency
                settlementGlobal      = settlementSymbolCurrency
            }

            // For unrealized PnL, use current FX rate
            val unrealizedPnlGlobal = if (needsConversion && unrealizedPnlSymbolCurrency != XBigNum.ZERO) {
                val currentFxRate = ConversionManager.getRateOrNull(currencySymbol, currencyGlobal, null) ?: XBigNum.ONE
                unrealizedPnlSymbolCurrency.times(currentFxRate)
            } else {
                unrealizedPnlSymbolCurrency
            }

            // === Accumulate totals ===
            totalRealizedSymbolCurrency   = totalRealizedSymbolCurrency.plus(realizedPnlSymbolCurrency)
            totalUnrealizedSymbolCurrency = totalUnrealizedSymbolCurrency.plus(unrealizedPnlSymbolCurrency)
            totalSettlementSymbolCurrency = totalSettlementSymbolCurrency.plus(settlementSymbolCurrency)
            totalCommissionSymbolCurrency = totalCommissionSymbolCurrency.plus(commissionSymbolCurrency)

            // The symbol-currency totals above are plain sums across contracts whatever their
            // currency; only these global totals share one currency.
            totalRealizedGlobal    = totalRealizedGlobal.plus(realizedPnlGlobal)
            totalUnrealizedGlobal  = totalUnrealizedGlobal.plus(unrealizedPnlGlobal)
            totalSettlementGlobal  = totalSettlementGlobal.plus(settlementGlobal)
            totalCommissionGlobal  = totalCommissionGlobal.plus(commissionGlobal)

            // === Position data ===
            val symbolQuantity = openPositions.fold(XBigNum.ZERO) { acc, pos -> acc.plus(pos.quantity) }
            // Use abs() to handle both LONG (+) and SHORT (-) positions
            val avgEntryPrice = if (openPositions.isNotEmpty()) {
                // Average entry is weighted by absolute quantity so longs and shorts do not
                // cancel: +2 at 100 and −1 at 130 give (200 + 130) / 3 = 110. It is null when
                // there are no open lots or all quantities are zero.
                val totalAbsQty = openPositions.fold(XBigNum.ZERO) { acc, pos -> acc.plus(pos.quantity.abs()) }
                if (totalAbsQty != XBigNum.ZERO) {
                    openPositions.fold(XBigNum.ZERO) { acc, pos -> acc.plus(pos.entryPrice.times(pos.quantity.abs())) }
                        .div(totalAbsQty)
                } else {
                    null
                }
            } else {
                null
            }

            // totalCost is entry × |quantity| × multiplier summed over open lots and exists only
            // when avgEntryPrice does. The multiplier comes from the first open lot, else the
            // first closed one, else one.
            bySymbol[symbol] = SymbolPnl(
                symbol = symbol,
                realizedPnlSymbolCurrency = realizedPnlSymbolCurrency,
                realizedPnlGlobal = realizedPnlGlobal,
                unrealizedPnlSymbolCurrency = unrealizedPnlSymbolCurrency,
                unrealizedPnlGlobal = unrealizedPnlGlobal,
                settlementSymbolCurrency = settlementSymbolCurrency,
                settlementGlobal = settlementGlobal,
                commissionSymbolCurrency = commissionSymbolCurrency,
                commissionGlobal = commissionGlobal,
                quantity = symbolQuantity,
                avgEntryPrice = avgEntryPrice,
                totalCost = avgEntryPrice?.let { openPositions.fold(XBigNum.ZERO) { acc, pos -> acc.plus(pos.entryPrice.times(pos.quantity.abs()).times(pos.multiplier)) } },
                currentPrice = currentPrice,
                multiplier = openPositions.firstOrNull()?.multiplier ?: closedPositions.firstOrNull()?.multiplier ?: XBigNum.ONE,
            )
        }

        // By design: closedPositions only include commission from closed legs.
        // Open-position commission must still be included in snapshot totals.
        val closedCommissionSymbolCurrency = fifoResult.closedPositions.fold(XBigNum.ZERO) { acc, pos ->
            acc.plus(pos.commission)
        }
        // fifoResult.commission covers every leg, so the difference is commission on still-open
        // legs; e.g. 12 total with 8 on closed positions leaves 4.
        val openCommissionSymbolCurrency = fifoResult.commission.minus(closedCommissionSymbolCurrency)

        // The per-contract commission sum built in the loop is replaced by the full FIFO
        // commission, so open-leg commission also enters the symbol-currency total.
        totalCommissionSymbolCurrency = fifoResult.commission
        if (openCommissionSymbolCurrency != XBigNum.ZERO) {
            // Simple approximation: use currency of the symbol with highest activity.
            val dominantSymbol = symbols.maxByOrNull {
                (closedBySymbol[it]?.size ?: 0) + (openBySymbol[it]?.size ?: 0)
            }
            // The currency comes only from currencyBySymbol; with no entry, or one equal to the
            // global currency, the open-leg commission is added unconverted. The dominant contract
            // is the one with the most positions; maxByOrNull keeps the first one on a tie.
            val dominantCurrency = dominantSymbol?.let { currencyBySymbol[it] }
            if (dominantCurrency != null && dominantCurrency != currencyGlobal) {
                val fxRate = ConversionManager.getRateOrNull(dominantCurrency, currencyGlobal, null) ?: XBigNum.ONE
                totalCommissionGlobal = totalCommissionGlobal.plus(openCommissionSymbolCurrency.times(fxRate))
            } else {
                totalCommissionGlobal = totalCommissionGlobal.plus(openCommissionSymbolCurrency)
            }
        }

        val uniqueCurrencies = currencyBySymbol.values.toSet()
        // One distinct currency becomes the portfolio's symbol currency, none means the global
        // currency, and several leave it blank.
        val portfolioCurrencySymbol = when {
            uniqueCurrencies.size == 1 -> uniqueCurrencies.first()
            uniqueCurrencies.isEmpty() -> currencyGlobal
            else -> ""
        }

        val totalPnlSymbol = totalRealizedSymbolCurrency.plus(totalUnrealizedSymbolCurrency)
        val totalPnlGlobal = totalRealizedGlobal.plus(totalUnrealizedGlobal)

        // Running PnL is realized + unrealized + settlement − commission; e.g. 500 + 200 + 100 −
        // 30 = 770.
        val runningPnlSymbol = totalPnlSymbol
            .plus(totalSettlementSymbolCurrency)
            .minus(totalCommissionSymbolCurrency)
        val runningPnlGlobal = totalPnlGlobal
            .plus(totalSettlementGlobal)
            .minus(totalCommissionGlobal)

        return PnL(
            currencySymbol = portfolioCurrencySymbol,
            currencyGlobal = currencyGlobal,

            realizedPnlSymbolCurrency = totalRealizedSymbolCurrency,
            realizedPnlGlobal = totalRealizedGlobal,

            unrealizedPnlSymbolCurrency = totalUnrealizedSymbolCurrency,
            unrealizedPnlGlobal = totalUnrealizedGlobal,

            settlementPnlSymbolCurrency = totalSettlementSymbolCurrency,
            settlementPnlGlobal = totalSettlementGlobal,

            commissionSymbolCurrency = totalCommissionSymbolCurrency,
            commissionGlobal = totalCommissionGlobal,

            totalPnlSymbolCurrency = totalPnlSymbol,
            totalPnlGlobal = totalPnlGlobal,

            runningPnlSymbolCurrency = runningPnlSymbol,
            runningPnlGlobal = runningPnlGlobal,

            bySymbol = bySymbol,
            openPositions = fifoResult.openPositions,
            closedPositions = fifoResult.closedPositions,

            timestamp = fifoResult.timestamp
        )
    }

    // === Settlement Helpers ===

    /**
     * Sums non-zero settlements per contract.
     */
    internal fun computeSettlementByContract(executions: List<ExecutionDB>): Map<Contract, XBigNum> {
        // Executions with null or zero settlement are dropped first, so contracts without
        // settlement have no entry and callers read them as zero. Sums are keyed by the Contract
        // built from each execution's symbol.
        return executions
            .filter { it.settlement != null && it.settlement != XBigNum.ZERO }
            .groupBy { Contract.fromSymbol(it.symbol) }
            .mapValues { (_, execs) ->
                execs.fold(XBigNum.ZERO) { acc, exec ->
                    acc.plus(exec.settlement ?: XBigNum.ZERO)
                }
            }
    }

    /**
     * Options report their underlying's currency; any other contract type gives null so the caller
     * falls back to the global currency.
     */
    private fun Contract.currencyOrNull(): String? = when (this) {
        is Underlying -> currency
        is Option -> underlying.currency
        is Future -> currency
        is Cfd -> currency
        else -> null
    }

    /**
     * Builds per-symbol currency map from executions.
     *
     * For each symbol, takes the first non-null currency among its executions.
     * Used by PnlCalculator to determine which symbols need conversion.
     *
     * @return Map of symbol → currency; symbols without a known currency are left out
     */
    internal fun buildCurrencyBySymbol(executions: List<ExecutionDB>): Map<Contract, String> {
        // The first non-null currency in list order wins; contracts whose result is blank are
        // removed so buildSnapshot falls back to the contract's own currency.
        return executions.toList()
                   .groupBy { Contract.fromSymbol(it.symbol) }
                   .mapValues { (_, execs) ->
                       execs.firstNotNullOfOrNull { it.currency } ?: ""
                   }
                   .filterValues { it.isNotBlank() }
    }

    /**
     * Converts an Instant to the LocalDate used for FX rate lookup, in [FX_TIMEZONE].
     */
    private fun Instant.toTradeDate(): LocalDate = this.toLocalDateTime(FX_TIMEZONE).date
}
