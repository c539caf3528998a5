/*
 * Compares a scaled target portfolio (positions and orders from the Folio) with the TWS positions
 * and open orders, and produces one status row with actions per symbol. reconcile scales and
 * groups the target side by symbol, merges all symbols from both sides, and passes the per-symbol
 * totals to reconcileSymbol. reconcileSymbol classifies the deviation, plans opening and closing
 * orders through buildOpenOrders and closeOrder, then matches the existing TWS orders against that
 * plan. The New York market phase decides which order types are planned and whether new orders are
 * emitted at all. musterdepot builds the same per-symbol view of the Folio, but without scaling.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.titan.common.Folio
import kotlinx.datetime.LocalTime

/** Regelmarkt New York (RTH): 09:30–16:00. */
private val RTH_OPEN = LocalTime(9, 30)
/**
 * RTH_CLOSE is exclusive: marketPhase treats exactly 16:00 as CLOSED, while exactly 09:30 already
 * counts as RTH.
 */
private val RTH_CLOSE = LocalTime(16, 0)

/**
 * Musterdepot: fasst die Folio-Sollpositionen und -orders je Symbol zusammen.
 */
fun musterdepot(folio: Folio): List<MusterdepotEntry> {
    // Several asset keys can map to one symbol, so amounts are summed per symbol and not per key.
    val positions = mutableMapOf<String, XBigNum>()
    val orders = mutableMapOf<String, XBigNum>()
    val assetKeys = mutableMapOf<String, String>()
    folio.positions.forEach { (assetKey, position) ->
        val symbol = assetKeyToSymbol(assetKey)
        positions[symbol] = (positions[symbol] ?: XBigNum.ZERO) + position.amount.toXBigNum()
        // The first asset key seen for a symbol is kept as its representative, and later keys are
        // ignored.
        assetKeys.putIfAbsent(symbol, assetKey)
    }
    folio.orders.forEach { (assetKey, order) ->
        val symbol = assetKeyToSymbol(assetKey)
        orders[symbol] = (orders[symbol] ?: XBigNum.ZERO) + order.amount.toXBigNum()
        assetKeys.putIfAbsent(symbol, assetKey)
    }
    // Taking the union means a symbol that has only orders gets a zero target position, and the
    // reverse also holds; the output is sorted by symbol.
    return (positions.keys + orders.keys).sorted().map { symbol ->
        MusterdepotEntry(
            assetKey = assetKeys[symbol] ?: symbol,
            symbol = symbol,
            targetPosition = positions[symbol] ?: XBigNum.ZERO,
            targetOrders = orders[symbol] ?: XBigNum.ZERO,
        )
    }
}

/**
 * Klassifiziert je Symbol den Ist-Zustand und erzeugt einen Aktionsplan.
 */
fun reconcile(
    accountId: String?,
    twsPositions: List<TitanTwsPosition>,
    twsOpenOrders: List<TitanTwsOrder>,
    folio: Folio,
    scale: Double,
    nowNy: LocalTime,
): List<EquityGrowthSystemRow> {
    // A symbol may have several TWS positions or orders, and their sizes are summed later.
    val tpBySymbol = twsPositions.groupBy { it.symbol }
    val toBySymbol = twsOpenOrders.groupBy { it.symbol }

    // Sollseite aus Folio × Skalierung, je Symbol aggregiert.
    val apBySymbol = mutableMapOf<String, XBigNum>()
    val apKeyBySymbol = mutableMapOf<String, String>()
    folio.positions.forEach { (assetKey, position) ->
        val symbol = assetKeyToSymbol(assetKey)
        // Each position is scaled and rounded before summing, so the per-symbol total can differ
        // from rounding the scaled sum once.
        val scaled = (position.amount.toXBigNum() * scale).round()
        apBySymbol[symbol] = (apBySymbol[symbol] ?: XBigNum.ZERO) + scaled
        apKeyBySymbol.putIfAbsent(symbol, assetKey)
    }
    // aoEntries: skalierte Sollorders je Symbol, inkl. Strategie-ID.
    val aoEntriesBySymbol = mutableMapOf<String, MutableList<ScaledOrder>>()
    folio.orders.forEach { (assetKey, targetOrder) ->
        val symbol = assetKeyToSymbol(assetKey)
        val scaledSize = (targetOrder.amount.toXBigNum() * scale).round()
        // Any order type other than LMT or MKT throws and aborts the whole reconciliation.
        val orderType = when (targetOrder.orderType) {
            "LMT" -> TitanOrderType.LMT
            "MKT" -> TitanOrderType.MKT
            else -> error("Unbekannter OrderType ${targetOrder.orderType}")
        }
        aoEntriesBySymbol.getOrPut(symbol) { mutableListOf() }.add(
            ScaledOrder(
                assetKey = assetKey,
                type = orderType,
                limitPrice = targetOrder.limitPrice?.toXBigNum(),
                size = scaledSize,
                strategyId = targetOrder.strategyId,
            )
        )
    }

    val allSymbols = (tpBySymbol.keys + toBySymbol.keys + apBySymbol.keys + aoEntriesBySymbol.keys).toSet()
    return allSymbols.sorted().map { symbol ->
        val twsPos = tpBySymbol[symbol] ?: emptyList()
        val twsOrders = toBySymbol[symbol] ?: emptyList()
        val aoEntries = aoEntriesBySymbol[symbol] ?: emptyList()
        val tp = twsPos.fold(XBigNum.ZERO) { acc, p -> acc + p.size }
        val to = twsOrders.fold(XBigNum.ZERO) { acc, o -> acc + o.size }
        val ap = apBySymbol[symbol] ?: XBigNum.ZERO
        val ao = aoEntries.fold(XBigNum.ZERO) { acc, e -> acc + e.size }
        // The asset key is taken from the target orders first, then from the target positions,
        // then from the TWS side, and finally falls back to the bare symbol.
        val assetKey = aoEntries.firstOrNull()?.assetKey
            ?: apKeyBySymbol[symbol]
            ?: twsPos.firstOrNull()?.assetKey
            ?: twsOrders.firstOrNull()?.assetKey
            ?: symbol

        reconcileSymbol(accountId, symbol, assetKey, tp, to, ap, ao, aoEntries, twsOrders, nowNy)
    }
}

/**
 * The arguments are signed totals: tp and to are the actual position and open-order sizes, ap and
 * ao the scaled target position and target orders.
 */
private fun reconcileSymbol(
    accountId: String?,
    symbol: String,
    assetKey: String,
    tp: XBigNum,
    to: XBigNum,
    ap: XBigNum,
    ao: XBigNum,
    aoEntries: List<ScaledOrder>,
    twsOrders: List<TitanTwsOrder>,
    nowNy: LocalTime,
): EquityGrowthSystemRow {
    // x: Abweichung zwischen Sollseite und Ist-Position.
    val x = ap + ao - tp
    val phase = marketPhase(nowNy)

    // With no deviation, no new orders are planned; any open TWS order is surplus and gets
    // cancelled.
    if (x == XBigNum.ZERO) {
        return if (twsOrders.isEmpty()) {
            EquityGrowthSystemRow(accountId, symbol, assetKey, tp, to, ap, ao, TitanStatus.SYNCHRON, emptyList())
        } else {
            // Soll erreicht: verbleibende TWS-Orders stornieren.
            val actions = twsOrders.map { EquityGrowthSystemAction.Cancel(it.orderId, it.size) }
            EquityGrowthSystemRow(accountId, symbol, assetKey, tp, to, ap, ao, TitanStatus.SYNCHRON_PENDING, actions)
        }
    }

    // Vorzeichenbereinigung: Abweichung in Planungsrichtung normieren.
    val referenceSign = when {
        signOf(ao) != XBigNum.ZERO -> signOf(ao)
        signOf(ap + ao) != XBigNum.ZERO -> signOf(ap + ao)
        else -> signOf(tp)
    }
    val signX = x * referenceSign

    val status: TitanStatus
    val planned = mutableListOf<PlannedOrder>()
    // A positive signX means the deviation points in the planned direction, so orders are opened;
    // otherwise the actual position overshoots.
    if (signX > XBigNum.ZERO) {
        status = when {
            tp == XBigNum.ZERO && ap == XBigNum.ZERO -> TitanStatus.NEU_OEFFNEN
            tp == XBigNum.ZERO -> TitanStatus.NICHT_GEOEFFNET
            signOf(tp) != referenceSign -> TitanStatus.SCHLIESSEN
            else -> TitanStatus.AUFSTOCKEN
        }
        // Öffnungsanteil: höchstens die Menge der Sollorders.
        val openMagnitude = minOf(signX, ao.abs())
        if (openMagnitude > XBigNum.ZERO) {
            val reduction = ao.abs() - openMagnitude
            planned += buildOpenOrders(aoEntries, reduction, phase, closingIntent = status == TitanStatus.SCHLIESSEN)
        }
        // Gegenposition: den Rest per Close-Order abbauen.
        if (status == TitanStatus.SCHLIESSEN) {
            // Example: ap=-50, ao=0, tp=100 gives referenceSign=-1, signX=150, status SCHLIESSEN
            // and openMagnitude=0. The flatten size is min(150, 100)=100, and the close order has
            // size -100.
            val flattenMagnitude = minOf(signX - openMagnitude, tp.abs() - openMagnitude)
            if (flattenMagnitude > XBigNum.ZERO) {
                planned += closeOrder(assetKey, flattenMagnitude * referenceSign, phase)
            }
        }
    } else {
        // Example: ap=100, ao=0, tp=130 gives x=-30, and the raw signed x is used as the close
        // size.
        status = TitanStatus.ZU_VIEL
        planned += closeOrder(assetKey, x, phase)
    }

    // Bestehende TWS-Orders mit dem Plan abgleichen; nicht passende werden storniert.
    val unmatchedPlanned = planned.toMutableList()
    val misplaced = mutableListOf<TitanTwsOrder>()
    twsOrders.forEach { order ->
        val match = unmatchedPlanned.firstOrNull { it.matches(order) }
        if (match != null) {
            unmatchedPlanned.remove(match)
        } else {
            misplaced += order
        }
    }

    val actions = mutableListOf<EquityGrowthSystemAction>()
    // Cancels are emitted in every phase, including CLOSED.
    actions += misplaced.map { EquityGrowthSystemAction.Cancel(it.orderId, it.size) }
    // Nach Handelsschluss werden keine neuen Orders platziert.
    if (phase != MarketPhase.CLOSED) {
        actions += unmatchedPlanned.map { it.action }
    }
    // The status becomes pending only when TWS orders exist, every one of them matched the plan,
    // and nothing from the plan is still missing.
    val finalStatus = if (twsOrders.isNotEmpty() && misplaced.isEmpty() && unmatchedPlanned.isEmpty()) {
        TitanStatus.SYNCHRON_PENDING
    } else {
        status
    }
    return EquityGrowthSystemRow(accountId, symbol, assetKey, tp, to, ap, ao, finalStatus, actions)
}

/**
 * Verteilt den Öffnungsanteil auf die Sollorders (MKT vor LMT).
 * [reduction] wird zuerst von den Sollorders abgezogen.
 * Zuordnung nach Marktphase:
 * - PRE: Ordertyp wie angemeldet.
 * - RTH + MKT: beim Schließen als MKT, sonst als LMT mit beim Öffnen zu ermittelndem Preis.
 * - RTH + LMT: als LMT anmelden.
 * - CLOSED: Ordertyp wie angemeldet, im Plan ohne Typ und Preis.
 */
private fun buildOpenOrders(
    aoEntries: List<ScaledOrder>,
    reduction: XBigNum,
    phase: MarketPhase,
    closingIntent: Boolean,
): List<PlannedOrder> {
    // The reduction is spent entry by entry, so early entries shrink first.
    var remaining = reduction
    val planned = mutableListOf<PlannedOrder>()
    // MKT vor LMT.
    val ordered = aoEntries.sortedBy { if (it.type == TitanOrderType.MKT) 0 else 1 }
    ordered.forEach { entry ->
        val entryMagnitude = entry.size.abs()
        if (entryMagnitude == XBigNum.ZERO) return@forEach
        // Example: MKT 30, LMT 20 and a reduction of 20 make the MKT entry open 10 and the LMT
        // entry open 20.
        val fromReduction = minOf(remaining, entryMagnitude)
        remaining -= fromReduction
        val openMagnitude = entryMagnitude - fromReduction
        if (openMagnitude == XBigNum.ZERO) return@forEach
        // The magnitude is computed unsigned, and the entry's own sign is restored here.
        val size = openMagnitude * signOf(entry.size)
        when (phase) {
            MarketPhase.PRE -> when (entry.type) {
                TitanOrderType.MKT -> planned += PlannedOrder(
                    action = openAction(entry, size, TitanOrderType.MKT, null, resolveOpenPrice = false),
                    size = size, type = TitanOrderType.MKT, limitPrice = null,
                )
                TitanOrderType.LMT -> planned += PlannedOrder(
                    action = openAction(entry, size, TitanOrderType.LMT, entry.limitPrice, resolveOpenPrice = false),
                    size = size, type = TitanOrderType.LMT, limitPrice = entry.limitPrice,
                )
            }
            MarketPhase.RTH -> when {
                entry.type == TitanOrderType.MKT && closingIntent -> planned += PlannedOrder(
                    action = openAction(entry, size, TitanOrderType.MKT, null, resolveOpenPrice = false),
                    size = size, type = TitanOrderType.MKT, limitPrice = null,
                )
                // MKT außerhalb des Schließens → LMT, Preis wird beim Öffnen ermittelt.
                entry.type == TitanOrderType.MKT -> planned += PlannedOrder(
                    action = openAction(entry, size, TitanOrderType.LMT, null, resolveOpenPrice = true),
                    size = size, type = TitanOrderType.LMT, limitPrice = null,
                )
                else -> planned += PlannedOrder(
                    action = openAction(entry, size, TitanOrderType.LMT, entry.limitPrice, resolveOpenPrice = false),
                    size = size, type = TitanOrderType.LMT, limitPrice = entry.limitPrice,
                )
            }
            // The action keeps the declared type and price, but the plan entry carries neither.
            MarketPhase.CLOSED -> planned += PlannedOrder(
                action = openAction(entry, size, entry.type, entry.limitPrice, resolveOpenPrice = false),
                size = size, type = null, limitPrice = null,
            )
        }
    }
    return planned
}

/**
 * The size is signed. In the CLOSED phase the plan carries no order type, while in every other
 * phase it is MKT.
 */
private fun closeOrder(assetKey: String, size: XBigNum, phase: MarketPhase): PlannedOrder =
    PlannedOrder(
        action = EquityGrowthSystemAction.Close(assetKey, size),
        size = size,
        type = if (phase == MarketPhase.CLOSED) null else TitanOrderType.MKT,
        limitPrice = null,
    )

/**
 * Any time before 09:30, including just after midnight, counts as PRE.
 */
private fun marketPhase(nowNy: LocalTime): MarketPhase = when {
    nowNy < RTH_OPEN -> MarketPhase.PRE
    nowNy < RTH_CLOSE -> MarketPhase.RTH
    else -> MarketPhase.CLOSED
}

/**
 * The sign is returned as an XBigNum so that it can multiply sizes directly.
 */
private fun signOf(value: XBigNum): XBigNum =
    when {
        value > XBigNum.ZERO -> XBigNum.ONE
        value < XBigNum.ZERO -> XBigNum.MINUS_ONE
        else -> XBigNum.ZERO
    }

/** Leitet aus einem Asset-Key `TICKER_SECTYPE_CURRENCY` das Symbol ab; Nicht-Aktien behalten den Key. */
fun assetKeyToSymbol(assetKey: String): String {
    // Only the first three parts are used, and any further parts are ignored; fewer than three
    // parts fail require with IllegalArgumentException.
    val parts = assetKey.split("_")
    require(parts.size >= 3) { "Ungültiger Asset-Key: $assetKey" }
    val (ticker, secType, currency) = parts
    // Only secType STK is turned into a Stock symbol. Every other key is returned unchanged and
    // stays its own symbol.
    return if (secType == "STK") Stock(ticker, currency).symbol else assetKey
}

/**
 * The asset key and strategy ID come from the target order, while the size, type and price are
 * supplied by the phase-specific choice in buildOpenOrders.
 */
private fun openAction(
    entry: ScaledOrder,
    signedSize: XBigNum,
    type: TitanOrderType,
    limitPrice: XBigNum?,
    resolveOpenPrice: Boolean,
): EquityGrowthSystemAction.Open = EquityGrowthSystemAction.Open(
    entry.assetKey,
    signedSize,
    type,
    limitPrice,
    resolveOpenPrice,
    entry.strategyId,
)
