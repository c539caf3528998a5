/*
 * Turns lot-accounting entities and PnL service results into MCP data records. Numbers become
 * minimal-scale strings and enums become their names. Missing values stay null rather than turning
 * into 0, and German notes tell clients how to read the figures. For positions, accountPositions
 * groups open position views from every trade by symbol. It merges their quantities, weighted
 * entry prices, unrealized sums and open lots, then hands the result to OpenPositionView.toMcp.
 * openPositionsToMcp does the same for a single trade without merging.
 */
package com.weldenor.trading.lot.app.mcp

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Cfd
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.Position
import com.weldenor.trading.common.contract.PriceSource
import com.weldenor.trading.common.contract.PriceWithGreeks
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.business.conversion.Money
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.business.entity.PnlLotDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.pnl.service.OpenPositionView
import com.weldenor.trading.lot.business.pnl.service.PnlAmount
import com.weldenor.trading.lot.business.pnl.service.PnlFigures
import com.weldenor.trading.lot.business.pnl.service.PnlQuality
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.pnl.service.PnlStats
import com.weldenor.trading.lot.business.pnl.service.priceSourceLabel
import com.weldenor.trading.lot.business.pnl.service.StrategyPnl
import com.weldenor.trading.lot.business.pnl.service.TradePnl
import com.weldenor.trading.lot.mcp.data.McpAccount
import com.weldenor.trading.lot.mcp.data.McpDbOrder
import com.weldenor.trading.lot.mcp.data.McpDbPosition
import com.weldenor.trading.lot.mcp.data.McpDbPositionLot
import com.weldenor.trading.lot.mcp.data.McpExecution
import com.weldenor.trading.lot.mcp.data.McpOptionGreeks
import com.weldenor.trading.lot.mcp.data.McpPnlFigures
import com.weldenor.trading.lot.mcp.data.McpPnlPartial
import com.weldenor.trading.lot.mcp.data.McpPnlQuality
import com.weldenor.trading.lot.mcp.data.McpPnlStats
import com.weldenor.trading.lot.mcp.data.McpPosition
import com.weldenor.trading.lot.mcp.data.McpStrategy
import com.weldenor.trading.lot.mcp.data.McpStrategyPnl
import com.weldenor.trading.lot.mcp.data.McpTrade
import com.weldenor.trading.lot.mcp.data.McpTradePnl

/** Explanation of a [PriceSource] for MCP clients. */
internal fun PriceSource.note(): String = when (this) {
    // The when has no else branch, so each PriceSource value needs its own note here.
    PriceSource.LIVE -> "Echtzeitkurs (Live-Marktdaten für diesen Kontrakt vorhanden)."
    // Asks clients not to pass a delayed price on as the current one.
    PriceSource.DELAYED -> "Verzögerter Kurs, typischerweise rund 15 Minuten alt — kein " +
        "Live-Marktdaten-Abo für diesen Kontrakt. Nicht als aktueller Kurs weitergeben."
    // Tells clients that a closing price comes without a timestamp.
    PriceSource.CLOSED -> "Markt geschlossen; dies ist der Schlusskurs. Einen Zeitstempel " +
        "liefert die TWS dafür nicht."
}

/**
 * Each greek that is null stays null; only the timestamp is always filled.
 */
private fun PriceWithGreeks.toMcp(): McpOptionGreeks = McpOptionGreeks(
    delta?.toMinScale()?.toString(),
    gamma?.toMinScale()?.toString(),
    theta?.toMinScale()?.toString(),
    vega?.toMinScale()?.toString(),
    impliedVolatility?.toMinScale()?.toString(),
    underlyingPrice?.toMinScale()?.toString(),
    pvDividend?.toMinScale()?.toString(),
    timestamp.toString(),
)

/** Joins all lines into one, trimming each line and collapsing runs of spaces. */
internal fun String.singleLine(): String =
    Regex(" +").replace(lines().joinToString(" ") { it.trim() }, " ")

/**
 * A null state maps to "UNKNOWN", so callers always get a label.
 */
internal fun OrderState?.stateName(): String = when (this) {
    is OrderState.NotTransmitted -> "NOT_TRANSMITTED"
    is OrderState.Active -> "ACTIVE"
    is OrderState.Rejected -> "REJECTED"
    // NotFound is matched by equality, not with is, because it carries no data.
    OrderState.NotFound -> "NOT_FOUND"
    null -> "UNKNOWN"
}

/**
 * Only the three states that carry a broker id return one; NotFound and null give null.
 */
internal fun OrderState?.brokerId(): String? = when (this) {
    is OrderState.NotTransmitted -> brokerId
    is OrderState.Active -> brokerId
    is OrderState.Rejected -> brokerId
    else -> null
}

private fun Position.toMcp(): McpPosition {
    // Only an Option fills the four trailing underlying, expiration, strike and right fields; any
    // other contract leaves them null.
    val option = contract as? Option
    return McpPosition(
        contract.symbol,
        contract.assetType(),
        size.toString(),
        averagePrice.toString(),
        option?.underlying?.symbol,
        option?.expiration?.toString(),
        option?.strike?.toMinScale()?.toString(),
        option?.right?.name,
    )
}

/**
 * There is no else branch, so every Contract subtype must be matched here with its short code.
 */
private fun Contract.assetType(): String = when (this) {
    is Option -> "OPT"
    is Stock -> "STK"
    is Future -> "FUT"
    is Index -> "IND"
    is Cfd -> "CFD"
    is Combo -> "BAG"
}

private fun AccountDB.toMcp(): McpAccount =
    McpAccount(uuid.toString(), name, accountNbr, baseCurrency, description, demo)

/**
 * The last field is the number of trades the strategy holds.
 */
private fun StrategyDB.toMcp(): McpStrategy =
    McpStrategy(uuid.toString(), name, ident, description, archived, trades.size)

/**
 * Counts the trade's executions and orders instead of listing them.
 */
private fun TradeDB.toMcp(): McpTrade =
    McpTrade(uuid.toString(), name, state.name, strategy?.name, description, executions.size, orders.size)

/**
 * Optional amounts stay null; account, trade, part and step names are null when the relation is
 * absent.
 */
private fun ExecutionDB.toMcp(): McpExecution = McpExecution(
    uuid.toString(),
    timestamp.toString(),
    symbol,
    size.toMinScale().toString(),
    price?.toMinScale()?.toString(),
    currency,
    commission?.toMinScale()?.toString(),
    commissionCurrency,
    settlement?.toMinScale()?.toString(),
    multiplier.toMinScale().toString(),
    account?.name,
    account?.accountNbr,
    trade?.name,
    part?.name,
    step?.name,
)

private fun OrderDB.toMcp(): McpDbOrder {
    // Cancellation wins: an order with both canceled and filled set reports "CANCELED".
    val state = when {
        canceled != null -> "CANCELED"
        filled != null -> "FILLED"
        else -> "OPEN"
    }
    return McpDbOrder(
        uuid.toString(),
        ident,
        content,
        state,
        filled?.toString(),
        canceled?.toString(),
        account,
        trade?.name,
    )
}

/**
 * Gives null when the Money is null or has no value, so an unknown amount never reads as 0.
 */
private fun Money?.cell(): String? = this?.value?.toMinScale()?.toString()

/** The partial sum of an amount, only when the full system amount is not determinable. */
private fun PnlAmount.partialIfMissing(): String? =
    if (system == null) systemPartial.value.toMinScale().toString() else null

/** Partial sums for the missing figures; null when every figure is complete. */
private fun PnlFigures.partialToMcp(): McpPnlPartial? {
    // A field holds the partial sum only where the system amount is missing. For example, a null
    // realized.system yields realized.systemPartial as text.
    val partial = McpPnlPartial(
        realized.partialIfMissing(),
        settlement.partialIfMissing(),
        commission.partialIfMissing(),
        unrealized.partialIfMissing(),
        daily.partialIfMissing(),
        net.partialIfMissing(),
    )
    // Checks whether any figure had to fall back to its partial sum.
    val any = listOf(
        partial.realizedPnl,
        partial.settlement,
        partial.commission,
        partial.unrealizedPnl,
        partial.dailyPnl,
        partial.netPnl,
    ).any { it != null }
    // When every system amount is known, all six fields are null and no partial block is sent.
    return partial.takeIf { any }
}

/**
 * Full system amounts only; each one that is not determinable is null, and its partial sum goes in
 * the nested block.
 */
private fun PnlFigures.toMcp(): McpPnlFigures = McpPnlFigures(
    realized.system.cell(),
    settlement.system.cell(),
    commission.system.cell(),
    unrealized.system.cell(),
    daily.system.cell(),
    net.system.cell(),
    partialToMcp(),
)

/**
 * Price source names are sorted, so the list order does not depend on how the set iterates.
 */
private fun PnlQuality.toMcp(): McpPnlQuality = McpPnlQuality(
    lotsWithoutFx,
    lotsWithoutPrice,
    positionsWithoutPrice,
    missingPriorClose,
    priceSources.map { it.name }.sorted(),
    stale,
)

/**
 * avgWin and avgLoss go through cell, so an unknown average is null; winRate is passed as is.
 */
private fun PnlStats.toMcp(): McpPnlStats =
    McpPnlStats(tradeCount, winners, losers, unratedCount, winRate, avgWin.cell(), avgLoss.cell())

/**
 * A null strategy gives null id, name and ident while still reporting the count and figures.
 */
private fun StrategyPnl.toMcp(): McpStrategyPnl =
    McpStrategyPnl(strategy?.uuid?.toString(), strategy?.name, strategy?.ident, tradeCount, figures.toMcp())

/**
 * The currency is only a label here; the amounts are already in the system currency.
 */
internal fun TradePnl.toMcp(currency: String): McpTradePnl {
    // Kept in locals so the realized-minus-commission field below can check both for null.
    val realized = figures.realized.system
    val commission = figures.commission.system
    // The closing note explains the fields: FIFO lots, settlement included in realizedPnl, and
    // null (never 0) unrealized or daily values when no subscription exists.
    return McpTradePnl(
        currency,
        realized.cell(),
        figures.settlement.system.cell(),
        commission.cell(),
        figures.unrealized.system.cell(),
        figures.daily.system.cell(),
        figures.net.system.cell(),
        priceSourceLabel(),
        quality.toMcp(),
        figures.partialToMcp(),
        if (realized != null && commission != null) {
            // Realized minus commission; for example, 120 and 5 give "115".
            realized.value.minus(commission.value).toMinScale().toString()
        } else {
            // Null as soon as either amount is unknown.
            null
        },
        "Werte aus der Lot-Tabelle (FIFO über die gespeicherten Ausführungen) in der Systemwährung " +
            "$currency. realizedPnl enthält das Settlement (separat in settlement ausgewiesen). " +
            "unrealizedPnl und dailyPnl nur, wenn die App den Kontrakt gerade abonniert hat (priceSource) " +
            "— sonst null, nie 0. Null-Beträge sind nicht bestimmbar; quality nennt den Grund, partial " +
            "die Teilsummen der umrechenbaren Lots.",
    )
}

internal fun TradePnl.openPositionsToMcp(): List<McpDbPosition> {
    // Lots are keyed by canonical symbol so they match view.symbol even when the stored raw symbol
    // is formatted differently.
    val openLots = lots.filter { it.isOpen }.groupBy { canonicalSymbol(it.symbol) }
    return openPositions.map { view ->
        val positionLots = openLots[view.symbol] ?: emptyList()
        // The account is only named when all open lots of the position belong to the same one.
        val account = positionLots.mapNotNull { it.account }.distinctBy { it.uuid }.singleOrNull()
        // The view's own figures are used unchanged, and the lots get no trade name because they
        // all come from this one trade.
        view.toMcp(
            account,
            positionLots.map { it to null },
            view.quantity,
            view.avgEntryPrice,
            view.unrealized,
            view.unrealizedSystem,
        )
    }
}

/** Open positions of all trades, merged per symbol, optionally filtered by a symbol substring. */
internal fun PnlResult.accountPositions(account: AccountDB?, symbolFilter: String?): List<McpDbPosition> {
    // LinkedHashMap keeps symbols in the order they are first seen across trades.
    val groups = LinkedHashMap<String, MutableList<Pair<TradePnl, OpenPositionView>>>()
    // The filter is a case-insensitive substring match; a null filter keeps every view.
    byTrade.values.forEach { tradePnl ->
        tradePnl.openPositions
            .filter { symbolFilter == null || it.symbol.contains(symbolFilter, ignoreCase = true) }
            .forEach { view -> groups.getOrPut(view.symbol) { mutableListOf() }.add(tradePnl to view) }
    }
    return groups.map { entry ->
        val entries = entry.value
        // A group list is created only when a view is added, so it is never empty.
        val views = entries.map { it.second }
        // This is a signed sum, so long and short views offset each other: 10 and -5 give 5.
        val quantity = views.fold(XBigNum.ZERO) { acc, v -> acc.plus(v.quantity) }
        // The absolute total weights the average; for 10 and -5 it is 15.
        val absQuantity = views.fold(XBigNum.ZERO) { acc, v -> acc.plus(v.quantity.abs()) }
        // Average entry weighted by absolute quantity; unknown as soon as one view lacks a price.
        val averageEntry = if (views.all { it.avgEntryPrice != null } && absQuantity != XBigNum.ZERO) {
            // For 10 at 100 and -5 at 110, the sum is 1000 + 550 = 1550, divided by 15.
            views.fold(XBigNum.ZERO) { acc, v -> acc.plus(v.avgEntryPrice!!.times(v.quantity.abs())) }
                .div(absQuantity)
        } else {
            // This case also covers a zero absolute quantity, which would otherwise divide by
            // zero.
            null
        }
        // Local amounts carry the first view's currency; system amounts carry the PnlResult
        // currency.
        val unrealized = views.sumOrNull({ it.unrealized }) { v, u -> Money(u, v.currency) }
        val unrealizedSystem = views.sumOrNull({ it.unrealizedSystem }) { _, u -> Money(u, currency) }
        // Collects the open lots of each contributing trade that match the symbol, tagged with
        // that trade's name.
        val lots = entries.flatMap { (tradePnl, view) ->
            tradePnl.lots
                .filter { it.isOpen && canonicalSymbol(it.symbol) == view.symbol }
                .map { it to tradePnl.trade.name }
        }
        // The first view supplies symbol, contract, multiplier, currency and market price; the
        // account is the caller's argument, not derived from the lots.
        views.first().toMcp(account, lots, quantity, averageEntry, unrealized, unrealizedSystem)
    }
}

/** Sum of the selected amounts, or null as soon as one of them is missing. */
private fun List<OpenPositionView>.sumOrNull(
    select: (OpenPositionView) -> Money?,
    wrap: (OpenPositionView, XBigNum) -> Money,
): Money? {
    // Summing starts at zero and returns null as soon as one view has no amount.
    var sum = XBigNum.ZERO
    // The return inside this inline lambda exits sumOrNull itself, not just this iteration.
    forEach { view ->
        val money = select(view) ?: return null
        sum = sum.plus(money.value)
    }
    // first() is reached only for a non-empty list of views.
    return wrap(first(), sum)
}

/** Normalized contract symbol; the raw symbol when it cannot be parsed. */
private fun canonicalSymbol(raw: String): String =
    runCatching { Contract.fromSymbol(raw).symbol }.getOrDefault(raw)

/**
 * Lots are listed by entry timestamp, a null contract shows "???" and a blank currency becomes
 * null.
 */
private fun OpenPositionView.toMcp(
    account: AccountDB?,
    lots: List<Pair<PnlLotDB, String?>>,
    quantity: XBigNum,
    averageEntryPrice: XBigNum?,
    unrealized: Money?,
    unrealizedSystem: Money?,
): McpDbPosition {
    // Option fields are filled only when the view's contract is an Option.
    val option = contract as? Option
    return McpDbPosition(
        account?.name,
        account?.accountNbr,
        symbol,
        contract?.assetType() ?: "???",
        quantity.toMinScale().toString(),
        averageEntryPrice?.toMinScale()?.toString(),
        multiplier.toMinScale().toString(),
        currency.takeIf { it.isNotBlank() },
        marketPrice?.price?.toMinScale()?.toString(),
        marketPrice?.source?.name,
        marketPrice?.timestamp?.toString(),
        unrealized.cell(),
        unrealizedSystem.cell(),
        lots.sortedBy { it.first.entryTimestamp }.map { (lot, tradeName) ->
            McpDbPositionLot(
                lot.quantity.toMinScale().toString(),
                lot.entryPrice?.toMinScale()?.toString(),
                lot.entryTimestamp.toString(),
                tradeName,
            )
        },
        option?.underlying?.symbol,
        option?.expiration?.toString(),
        option?.strike?.toMinScale()?.toString(),
        option?.right?.name,
    )
}
