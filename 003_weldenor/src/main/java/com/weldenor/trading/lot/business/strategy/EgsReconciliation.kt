package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.egs.common.Folio
import com.weldenor.trading.lot.egs.common.Order
import com.weldenor.trading.lot.egs.common.Position

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime

/** Standard-Kapital des Musterdepots als Double. */
internal val MUSTERDEPOT_CAPITAL: Double = EgsStrategy.MUSTERDEPOT_CAPITAL.toDouble()

/**
 * Prueft, ob alle Positionen und Orders einen Prozentwert und einen positiven Preis haben.
 *
 * Jede Position und jede Order benötigt [Position.idealPercentage]/[Order.idealPercentage] und
 * einen Preis > 0 ([Position.signalPrice]/[Order.lastPrice]).
 */
fun Folio.hasSignalPercentages(): Boolean =
    positions.values
        .all { it.idealPercentage != null && (it.signalPrice ?: 0.0) > 0.0 } &&
            orders.values.all { it.idealPercentage != null && (it.lastPrice ?: 0.0) > 0.0 }

/** Skaliert eine Folio-Position auf die Zielgroesse. Bevorzugt [Position.idealPercentage] mit
 * [Position.signalPrice]; fehlt einer der Werte, wird der amount mit dem amountScale skaliert. */
private fun musterdepotPosition(position: Position, sizing: EgsSizing): XBigNum {
    val percentage = position.idealPercentage
    val signalPrice = position.signalPrice
    return if (sizing.usePercentage && percentage != null && signalPrice != null && signalPrice > 0.0) {
        (percentage / 100.0 * sizing.capital / signalPrice).toXBigNum().round()
    } else {
        position.amount.toXBigNum().times(sizing.amountScale).round()
    }
}

/**
 * Aenderung durch eine Order: Zielgroesse aus [Order.idealPercentage] und [Order.lastPrice] abzueglich der
 * aktuellen Position; fehlt einer der Werte, wird der amount mit dem amountScale skaliert.
 */
private fun musterdepotChange(order: Order, position: Position?, sizing: EgsSizing): XBigNum {
    val percentage = order.idealPercentage
    val referencePrice = order.lastPrice
    if (sizing.usePercentage && percentage != null && referencePrice != null && referencePrice > 0.0) {
        val wantedChange = (percentage / 100.0 * sizing.capital / referencePrice).toXBigNum().round()
        // The current position is scaled the same way as the target, so the change lies in the
        // same units. Example: 5 % of 100000 at 50 gives 100 shares; with a scaled position of 60,
        // the change is 40.
        val currentPosition = position?.let { musterdepotPosition(it, sizing) } ?: XBigNum.ZERO
        return wantedChange - currentPosition
    }
    return order.amount.toXBigNum().times(sizing.amountScale).round()
}

/**
 * Fasst [Folio.positions] und [Folio.orders] je Symbol zusammen, sortiert nach Symbol.
 */
fun musterdepot(folio: Folio, usePercentage: Boolean, baseCapital: Double = MUSTERDEPOT_CAPITAL): List<MusterdepotEntry> {
    // Without percentages, the base capital passed in is ignored and the standard capital is
    // always used.
    val sizing = EgsSizing(usePercentage, if (usePercentage) baseCapital else MUSTERDEPOT_CAPITAL)
    val positionBySymbol = mutableMapOf<String, XBigNum>()
    val changeBySymbol = mutableMapOf<String, XBigNum>()
    val keyBySymbol = mutableMapOf<String, String>()

    folio.positions.forEach { (assetKey, position) ->
        val symbol = assetKeyToSymbol(assetKey)
        // Several asset keys can map to the same symbol, so sizes are summed; the first key seen
        // is kept as the representative.
        positionBySymbol[symbol] = (positionBySymbol[symbol] ?: XBigNum.ZERO) + musterdepotPosition(position, sizing)
        keyBySymbol.putIfAbsent(symbol, assetKey)
    }

    folio.orders.forEach { (assetKey, order) ->
        val symbol = assetKeyToSymbol(assetKey)
        // The position is looked up by asset key, not by symbol, so a position under a different
        // key of the same symbol is not subtracted here.
        val change = musterdepotChange(order, folio.positions[assetKey], sizing)
        changeBySymbol[symbol] = (changeBySymbol[symbol] ?: XBigNum.ZERO) + change
        keyBySymbol.putIfAbsent(symbol, assetKey)
    }

    return (positionBySymbol.keys + changeBySymbol.keys).sorted().map { symbol ->
        MusterdepotEntry(
            assetKey = keyBySymbol[symbol] ?: symbol,
            symbol = symbol,
            position = positionBySymbol[symbol] ?: XBigNum.ZERO,
            change = changeBySymbol[symbol] ?: XBigNum.ZERO
        )
    }
}

private val RTH_OPEN = LocalTime(9, 30)
private val RTH_CLOSE = LocalTime(16, 0)

/**
 * Gleicht TWS-Positionen und -Orders je Symbol mit dem Musterdepot ab und liefert die Zeilen samt Aktionen.
 */
fun reconcile(
    accountId: String?,
    twsPositions: List<EgsTwsPosition>,
    twsOpenOrders: List<EgsTwsOrder>,
    folio: Folio,
    sizing: EgsSizing,
    nowNy: LocalDateTime
): List<EgsRow> {
    val twsPositionsBySymbol = twsPositions.groupBy { it.symbol }
    val twsOrdersBySymbol = twsOpenOrders.groupBy { it.symbol }

    // Musterdepot-Positionen (AP) und -Orders (AO) je Symbol
    val apBySymbol = mutableMapOf<String, XBigNum>()
    val apKeyBySymbol = mutableMapOf<String, String>()
    val apStrategyIdsBySymbol = mutableMapOf<String, MutableSet<Int>>()
    folio.positions.forEach { (assetKey, position) ->
        val symbol = assetKeyToSymbol(assetKey)
        apBySymbol[symbol] = (apBySymbol[symbol] ?: XBigNum.ZERO) + musterdepotPosition(position, sizing)
        apKeyBySymbol.putIfAbsent(symbol, assetKey)
        position.strategyId?.let { apStrategyIdsBySymbol.getOrPut(symbol) { mutableSetOf() }.add(it) }
    }
    val aoEntriesBySymbol = mutableMapOf<String, MutableList<ScaledOrder>>()
    folio.orders.forEach { (assetKey, order) ->
        val symbol = assetKeyToSymbol(assetKey)
        val entry = ScaledOrder(
            assetKey = assetKey,
            type = when (order.orderType) {
                "LMT" -> EgsOrderType.LMT
                "MKT" -> EgsOrderType.MKT
                else -> error("Unbekannter OrderType ${order.orderType}")
            },
            limitPrice = order.limitPrice?.toXBigNum(),
            size = musterdepotChange(order, folio.positions[assetKey], sizing),
            strategyId = order.strategyId
        )
        aoEntriesBySymbol.getOrPut(symbol) { mutableListOf() }.add(entry)
    }

    val allSymbols = (twsPositionsBySymbol.keys + twsOrdersBySymbol.keys + apBySymbol.keys + aoEntriesBySymbol.keys)
        .toSortedSet()

    return allSymbols.map { symbol ->
        val symbolPositions = twsPositionsBySymbol[symbol].orEmpty()
        val symbolOrders = twsOrdersBySymbol[symbol].orEmpty()
        val aoEntries = aoEntriesBySymbol[symbol].orEmpty()

        val tp = symbolPositions.fold(XBigNum.ZERO) { acc, p -> acc + p.size }
        val to = symbolOrders.fold(XBigNum.ZERO) { acc, o -> acc + o.size }
        val ap = apBySymbol[symbol] ?: XBigNum.ZERO
        val ao = aoEntries.fold(XBigNum.ZERO) { acc, e -> acc + e.size }
        // For the representative key, AO entries take priority, then AP, then the TWS positions,
        // then the TWS orders; the symbol itself is the last fallback.
        val assetKey = aoEntries.firstOrNull()?.assetKey
            ?: apKeyBySymbol[symbol]
            ?: symbolPositions.firstOrNull()?.assetKey
            ?: symbolOrders.firstOrNull()?.assetKey
            ?: symbol
        // With several strategy IDs for one symbol, the close order carries no strategy ID.
        val positionStrategyId = apStrategyIdsBySymbol[symbol]?.singleOrNull() // nur bei eindeutiger Strategie-ID

        reconcileSymbol(accountId, symbol, assetKey, tp, to, ap, ao, aoEntries, symbolOrders, nowNy, positionStrategyId)
    }
}

/** Variante mit festem Skalierungsfaktor. */
fun reconcile(
    accountId: String?,
    twsPositions: List<EgsTwsPosition>,
    twsOpenOrders: List<EgsTwsOrder>,
    folio: Folio,
    scale: Double,
    nowNy: LocalDateTime
): List<EgsRow> = reconcile(accountId, twsPositions, twsOpenOrders, folio, EgsSizing.ofScale(scale), nowNy)

private fun reconcileSymbol(
    accountId: String?,
    symbol: String,
    assetKey: String,
    tp: XBigNum,
    to: XBigNum,
    ap: XBigNum,
    ao: XBigNum,
    aoEntries: List<ScaledOrder>,
    twsOrders: List<EgsTwsOrder>,
    nowNy: LocalDateTime,
    positionStrategyId: Int?
): EgsRow {
    val target = ap + ao
    val delta = target - tp // + = wir müssen vergrößern, - = müssen verkleinern
    val phase = marketPhase(nowNy)

    // The delta is compared exactly, so any nonzero residue after rounding leads to a plan.
    if (delta == XBigNum.ZERO) {
        // Ziel erreicht: verbleibende TWS-Orders stornieren.
        return if (twsOrders.isEmpty()) {
            EgsRow(accountId, symbol, assetKey, tp, to, ap, ao, EgsRowStatus.SYNCHRON, emptyList())
        } else {
            val cancels = twsOrders.map { EgsAction.Cancel(it.orderId, it.size) }
            EgsRow(accountId, symbol, assetKey, tp, to, ap, ao, EgsRowStatus.SYNCHRON_PENDING, cancels)
        }
    }

    // Referenzrichtung: Vorzeichen von AO, sonst vom Ziel, sonst von der TWS-Position.
    val refDir = signOf(ao).takeIf { it != XBigNum.ZERO }
        ?: signOf(target).takeIf { it != XBigNum.ZERO }
        ?: signOf(tp)
    // projDelta is delta measured along refDir: positive means the target lies further in the
    // reference direction than tp. Example: ao = -50, ap = 0, tp = 0 gives target -50, delta -50,
    // refDir -1, projDelta 50, so a short is opened.
    val projDelta = delta * refDir // > 0 = Bewegung in Referenzrichtung
    val status: EgsRowStatus
    val planned = mutableListOf<PlannedOrder>()

    if (projDelta > XBigNum.ZERO) {
        // Öffnen oder aufstocken in Richtung refDir.
        status = when {
            // The status order matters: the two tp == 0 cases must come before the sign test,
            // because signOf(0) never equals refDir here.
            tp == XBigNum.ZERO && ap == XBigNum.ZERO -> EgsRowStatus.NEU_OEFFNEN
            tp == XBigNum.ZERO && ap != XBigNum.ZERO -> EgsRowStatus.NICHT_GEOEFFNET
            signOf(tp) != refDir -> EgsRowStatus.SCHLIESSEN // Position gegen die Richtung
            else -> EgsRowStatus.AUFSTOCKEN
        }
        val aoMag = ao.abs()
        val openMag = minOf(projDelta, aoMag)
        if (openMag > XBigNum.ZERO) {
            // Only openMag of the AO total is placed again; the remainder is cut from the entries
            // in buildOpenOrders. Example: aoMag 100, projDelta 40 gives openMag 40 and reduction
            // 60.
            val reduction = aoMag - openMag // Anteil der AO, der nicht mehr platziert wird
            planned += buildOpenOrders(aoEntries, reduction, phase, status == EgsRowStatus.SCHLIESSEN)
        }
        if (status == EgsRowStatus.SCHLIESSEN) {
            // Bestehende Gegenposition schliessen.
            val gapMag = minOf(projDelta - openMag, tp.abs() - openMag)
            if (gapMag > XBigNum.ZERO) {
                planned += closeOrder(assetKey, gapMag * refDir, phase, positionStrategyId)
            }
        }
    } else {
        // Verkleinerung oder Bewegung gegen die Referenzrichtung.
        val closingAgainstPosition = tp != XBigNum.ZERO && signOf(delta) != signOf(tp)
        if (closingAgainstPosition) {

            status = EgsRowStatus.ZU_VIEL
            // The close goes at most to flat, never past it; any remainder that would need a
            // reversal gets no order here.
            val closeMag = minOf(delta.abs(), tp.abs()) // erst Exit bis Flat
            planned += closeOrder(assetKey, closeMag * signOf(delta), phase, positionStrategyId)
        } else {
            status = if (tp == XBigNum.ZERO && ap != XBigNum.ZERO) {
                EgsRowStatus.NICHT_GEOEFFNET
            } else {
                // Überhang ohne Gegenposition: keine Order geplant.
                EgsRowStatus.ZU_VIEL
            }
        }
    }

    // Abgleich TWS-Orders mit geplantem Set: nicht passende TWS-Orders werden storniert, fehlende geplante Orders hinzugefügt
    val unmatchedPlanned = planned.toMutableList()
    val misplaced = mutableListOf<EgsTwsOrder>()
    // Each planned order can absorb only one TWS order; a second identical TWS order is treated as
    // misplaced and cancelled.
    twsOrders.forEach { order ->
        val match = unmatchedPlanned.firstOrNull { it.matches(order) }
        if (match != null) unmatchedPlanned -= match else misplaced += order
    }

    val actions = buildList {
        misplaced.forEach { add(EgsAction.Cancel(it.orderId, it.size)) }
        // Cancels are issued in every phase; only new orders are held back once the session is
        // closed.
        if (phase != MarketPhase.CLOSED) { // nach Handelsschluss keine neuen Orders
            unmatchedPlanned.forEach { add(it.action) }
        }
    }

    // If every TWS order matched a planned order and nothing is left to place, the row counts as
    // pending sync, whatever status was computed above.
    val covered = twsOrders.isNotEmpty() && misplaced.isEmpty() && unmatchedPlanned.isEmpty()
    val finalStatus = if (covered) EgsRowStatus.SYNCHRON_PENDING else status

    return EgsRow(accountId, symbol, assetKey, tp, to, ap, ao, finalStatus, actions)
}

/**
 * Stellt geplante Musterdepot-Orders auf die aktuelle Phase ein.
 * - In RTH wird ein MKT Eintrag zur LMT zum Eroeffnungspreis, ausser beim Schliessen.
 * - MKT-Eintraege werden zuerst konsumiert.
 */
private fun buildOpenOrders(
    aoEntries: List<ScaledOrder>,
    reductionMagnitude: XBigNum,
    phase: MarketPhase,
    closing: Boolean
): List<PlannedOrder> {
    // Die Reduktion wird der Reihe nach von den Eintraegen abgezogen.
    var remaining = reductionMagnitude
    // MKT entries sort first, so the reduction is taken from them before any LMT entry; sortedBy
    // is stable, so LMT entries keep their folio order.
    return aoEntries
        .sortedBy { if (it.type == EgsOrderType.MKT) 0 else 1 }
        .mapNotNull { entry ->
            val mag = entry.size.abs()
            if (mag == XBigNum.ZERO) return@mapNotNull null
            val take = minOf(remaining, mag)
            remaining -= take
            val newMag = mag - take
            // Entries that are fully used up by the reduction are dropped, not emitted with size
            // zero.
            if (newMag == XBigNum.ZERO) return@mapNotNull null
            val signedSize = newMag * signOf(entry.size)
            when (phase) {
                // Vor Eroeffnung und am Wochenende bleibt der Order-Typ erhalten.
                MarketPhase.PRE -> when (entry.type) {
                    EgsOrderType.MKT -> PlannedOrder(toOpenAction(entry, signedSize, EgsOrderType.MKT, null, false), signedSize, EgsOrderType.MKT, null)
                    EgsOrderType.LMT -> PlannedOrder(toOpenAction(entry, signedSize, EgsOrderType.LMT, entry.limitPrice, false), signedSize, EgsOrderType.LMT, entry.limitPrice)
                }
                MarketPhase.RTH -> when {
                    // Beim Schliessen bleibt MKT erhalten.
                    entry.type == EgsOrderType.MKT && closing -> PlannedOrder(toOpenAction(entry, signedSize, EgsOrderType.MKT, null, false), signedSize, EgsOrderType.MKT, null)
                    // In RTH a MKT entry is sent as LMT without a price, and resolveOpenPrice =
                    // true marks that the limit comes from the opening price.
                    entry.type == EgsOrderType.MKT -> PlannedOrder(toOpenAction(entry, signedSize, EgsOrderType.LMT, null, true), signedSize, EgsOrderType.LMT, null)
                    else -> PlannedOrder(toOpenAction(entry, signedSize, EgsOrderType.LMT, entry.limitPrice, false), signedSize, EgsOrderType.LMT, entry.limitPrice)
                }
                // After the close, the planned order carries no type or limit, so matching against
                // TWS orders relies on size alone.
                MarketPhase.CLOSED -> PlannedOrder(
                    action = toOpenAction(entry, signedSize, entry.type, entry.limitPrice, false),
                    size = signedSize,
                    expectType = null,
                    expectLimit = null)
            }
        }
}

/**
 * Schliess-Order fuer die Position; nach Handelsschluss ohne Order-Typ.
 * @param size Groesse mit Vorzeichen.
 */
private fun closeOrder(assetKey: String, size: XBigNum, phase: MarketPhase, strategyId: Int?): PlannedOrder =
    PlannedOrder(EgsAction.Close(assetKey, size, strategyId), size, if(phase == MarketPhase.CLOSED) null else EgsOrderType.MKT, null)

private fun marketPhase(nowNy: LocalDateTime): MarketPhase = when {
    // Weekends count as PRE, so orders are planned for the next open instead of being blocked as
    // CLOSED. Holidays are not handled here.
    nowNy.dayOfWeek == DayOfWeek.SATURDAY || nowNy.dayOfWeek == DayOfWeek.SUNDAY -> MarketPhase.PRE
    nowNy.time < RTH_OPEN -> MarketPhase.PRE
    // RTH runs from 09:30 up to but not including 16:00 local New York time; from 16:00 on the
    // phase is CLOSED.
    nowNy.time < RTH_CLOSE -> MarketPhase.RTH
    else -> MarketPhase.CLOSED
}

private fun signOf(x: XBigNum): XBigNum =
    if (x > XBigNum.ZERO) XBigNum.ONE else if (x < XBigNum.ZERO) XBigNum.MINUS_ONE else XBigNum.ZERO

/** Bildet einen Asset-Key (z.B. "AAPL_STK_USD") auf das Symbol ab; nur Aktien (STK) werden umgewandelt. */
fun assetKeyToSymbol(assetKey: String): String {
    val parts = assetKey.split("_")
    // Keys with fewer than three parts raise IllegalArgumentException; extra parts after the
    // currency are ignored.
    require(parts.size >= 3) { "Ungültiger Asset-Key: $assetKey" }
    val ticker = parts[0]
    val secType = parts[1]
    val currency = parts[2]
    // Non-STK keys stay unchanged and so form a symbol of their own.
    return if (secType == "STK") Stock(ticker, currency).symbol else assetKey
}

/** Baut die Eroeffnungs-Aktion fuer einen AO-Eintrag. */
private fun toOpenAction(
    entry: ScaledOrder,
    signedSize: XBigNum,
    type: EgsOrderType,
    limitPrice: XBigNum?,
    resolveOpenPrice: Boolean
): EgsAction.Open =
    EgsAction.Open(entry.assetKey, signedSize, type, limitPrice, resolveOpenPrice, entry.strategyId)
