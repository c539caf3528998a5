package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.MarketSession
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Position
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QIbTwsExecutionDB

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

import mu.KotlinLogging

/**
 * This logger is shared by the parse helpers in this file, so failures there are logged rather
 * than thrown.
 */

// ---------------------------------------------------------------------------
// Helfer zum Schließen von Smart-Entry-Trades.
// ---------------------------------------------------------------------------

/** Vorzeichen als Vergleich gegen [XBigNum.ZERO]. */
private fun XBigNum.sign(): Int = compareTo(XBigNum.ZERO)

/** Parst den gespeicherten Order-Text einer Order in eine [Order] – oder `null` (kaputter Text / kein Auftrag). */
private fun OrderDB.parsedOrderOrNull(): Order? =
    runCatching {
        // Only the first order of the parsed tree is used. A missing tree and an exception both
        // end up as null.
        parseOrderTreeOrNull(getContent())?.allOrders()?.firstOrNull()
    }.onFailure {
        // The order is still skipped after the warning, because the caller only sees null.
        logger.warn(it) { "Order-Text der Order $ident nicht lesbar" }
    }.getOrNull()

/** Menge ohne überflüssige Nachkommastellen: 10.00 → "10". */
fun formatQuantity(quantity: XBigNum): String {
    // Rounding to scale 0 and comparing by value tells whole numbers apart. Example: 10.00 gives
    // "10", while 10.5 keeps its own string.
    val whole = quantity.convertToScale(0)
    return if (whole.compareTo(quantity) == 0) whole.toString() else quantity.toString()
}

/**
 * Plan zum Schließen einer offenen Position (reine Funktion).
 *
 * `null` = flach **und** keine Order mehr offen → es gibt nichts zu tun.
 *
 * @param openOrders Anzahl offener Orders (negative Werte werden als 0 behandelt).
 * @param position vorzeichenbehafteter Nettoposten; 0 = flach (dann nur Orders canceln).
 */
fun closeAction(openOrders: Int, position: XBigNum): CloseAction? {
    // A negative count is treated as 0, so it can never produce a negative number of cancels.
    val cancel = openOrders.coerceAtLeast(0)
    val side = when (position.sign()) {
        -1 -> CloseSide.BUY
        1 -> CloseSide.SELL
        else -> null
    }
    // Null means nothing to do: nothing to cancel and no position. A flat position with open
    // orders still returns an action with no close side.
    if (cancel == 0 && side == null) return null
    // The quantity is always the absolute value. Its direction is carried only by closeSide, e.g.
    // position -50 gives BUY 50.
    return CloseAction(cancelCount = cancel, side = side, quantity = position.abs())
}

/**
 * Gilt eine Order nach den DB-Daten noch als offen?
 *
 * Eine Order gilt als offen, solange sie nicht als erledigt markiert ist UND noch nicht so viel
 * ausgeführt wurde, wie sie maximal darf (`|ausgeführt| < |gewünscht|`). Ist die Menge nicht
 * lesbar, gilt die Order als offen, solange nichts ausgeführt wurde.
 *
 * @param markedDone `filled` oder `canceled` ist gesetzt
 * @param orderQuantity Gewünschte Menge aus dem gespeicherten Text (`null` = unparsbar)
 * @param executedQuantity Aufsummierte Executions (0 wenn keine)
 */
fun isOrderOpenInDb(markedDone: Boolean, orderQuantity: XBigNum?, executedQuantity: XBigNum): Boolean {
    // A filled or canceled mark decides on its own. The quantities are not checked then.
    if (markedDone) return false
    // Betrag-Vergleich: Verkäufe tragen negative Mengen.
    return if (orderQuantity == null) executedQuantity.sign() == 0
    else executedQuantity.abs() < orderQuantity.abs()
}

/** Gewünschte Ordermenge aus dem gespeicherten Text (`null`, wenn unparsbar). */
fun OrderDB.parsedQuantity(): XBigNum? = parsedOrderOrNull()?.quantity

/** IDs der Trade-Orders, die nach den DB-Daten noch als offen gelten ([isOrderOpenInDb]). */
fun TradeDB.openOrderIdentsInDb(executedByRef: Map<String, XBigNum>): Set<String> =
    getOrders()
        .filter { isOrderOpenInDb(it.getFilled() != null || it.getCanceled() != null, it.parsedQuantity(), executedByRef[it.getIdent()] ?: XBigNum.ZERO) }
        .map { it.getIdent() }
        .toSet()

/** Je übermittelter orderRef-/ident die ausgeführte Menge (Betrag; ignorierte Fills zählen nicht). */
fun executedQuantityByOrderRef(idents: Collection<String>): Map<String, XBigNum> {
    // An empty input skips the query and returns an empty map.
    if (idents.isEmpty()) return emptyMap()
    return QIbTwsExecutionDB()
        .orderRef.isIn(idents)
        .ignored.`eq`(false)
        .findList()
        .groupBy { it.getOrderRef()!! }
        .mapValues { (_, executions) ->
            executions.fold(XBigNum.ZERO) { acc, execution -> acc + execution.getShares().abs() }
        }
}

/** Nettoposten = Summe aller Executions des Trades (Kauf +, Verkauf -). */
fun TradeDB.netPosition(): XBigNum = getExecutions().fold(XBigNum.ZERO) { acc, e -> acc + e.getSize() }

/**
 * Das Instrument des Einstiegs – primär aus dem Order-Text der Trade-Orders (als [Stock]);
 * Fallback aus der ersten Execution (`symbol`/`currency`). `null`, wenn weder Order-Text noch
 * Execution ein Instrument liefern.
 */
fun TradeDB.smartEntryStock(): Stock? {
    // An instrument from the order text takes priority. The execution fallback is tried only if no
    // order gives a Stock.
    getOrders().firstNotNullOfOrNull { order ->
        order.parsedOrderOrNull()?.legs?.firstOrNull()?.contract as? Stock
    }?.let { return it }
    // Fallback: Instrument aus der ersten Execution ableiten (Symbol ohne Suffix nach `@`).
    val execution = getExecutions().firstOrNull() ?: return null
    // Without a currency no Stock can be built, so the result is null.
    val currency = execution.getCurrency() ?: return null
    // The part after "@" is cut off the symbol. Example: "ABC@X" gives ticker "ABC".
    return runCatching { Stock(execution.getSymbol().substringBefore("@"), currency) }
        .onFailure { logger.warn(it) { "Instrument aus Execution ${execution.symbol}/$currency nicht ableitbar" } }
        .getOrNull()
}

/** Ident der Einstiegsorder (Limit = Level-1-Einstieg), falls in den Daten vorhanden. */
fun TradeDB.entryOrderIdent(): String? =
    getOrders().firstOrNull { it.parsedOrderOrNull()?.orderType is OrderType.Limit }?.ident

/** Phase eines Smart-Entry-Trades aus den reinen DB-Daten. */
fun smartEntryTradeStatus(
    hasExecutions: Boolean,
    netPosition: XBigNum,
    openOrderCount: Int,
): SmartEntryTradeStatus = when {
    // A trade with no executions is waiting for its fill even when open orders exist. This takes
    // priority over the other cases.
    !hasExecutions -> SmartEntryTradeStatus.WAITING_FOR_FILL
    // A trade is closed only when it is flat and no order is open. A flat trade that still has an
    // open order stays OPEN.
    netPosition.sign() == 0 && openOrderCount == 0 -> SmartEntryTradeStatus.CLOSED
    else -> SmartEntryTradeStatus.OPEN
}

/** Ist der [desk] fürs Schließen brauchbar (Orders, Portfolio vorhanden, Konto gesund)? */
fun deskUsableForClose(desk: Desk?): Boolean =
    desk != null && desk.orders != null && desk.portfolio != null && desk.healthy

/**
 * Darf das Close-Panel für einen Trade aktiv sein? Nur ein **ausgewählter**, **nicht laufender**
 * Trade mit brauchbarem Desk ([deskUsableForClose]) während der regulären Handelszeit
 * ([regularHours]). Und nur, wenn es etwas zu tun gibt: offene Order ([openOrderCount] > 0)
 * oder ein Position-Bestand ≠ 0.
 */
fun canCloseSmartEntryTrade(
    selected: Boolean,
    openOrderCount: Int,
    netPosition: XBigNum,
    running: Boolean,
    deskUsable: Boolean,
    regularHours: Boolean,
): Boolean = selected && !running && deskUsable && regularHours &&
        (openOrderCount > 0 || netPosition.sign() != 0)

/** Puffer vor dem US-Handelsschluss, ab dem das Schließen als zu riskant gilt. */
val CLOSE_BUFFER_BEFORE_SESSION_END: Duration = 2.toDuration(DurationUnit.MINUTES)

/** Regulärer US-Handelsschluss 16:00 New York (Session-Prüfung).*/
private val NEW_YORK = TimeZone.of("America/New_York")
/**
 * The close time is only interpreted together with NEW_YORK. On its own it has no zone.
 */
private val US_REGULAR_CLOSE = LocalTime(16, 0)

/**
 * Liegt [now] im Schlusspuffer der US-Session (höchstens [buffer] vor 16:00 New York)?
 * Nur für `USD`-Instrumente relevant – sonst immer `false`. Pure → testbar.
 */
fun inClosingBuffer(
    now: Instant,
    stock: Stock,
    buffer: Duration = CLOSE_BUFFER_BEFORE_SESSION_END,
): Boolean {
    // Only the US session window is known here, so instruments in other currencies never fall into
    // the buffer.
    if (stock.currency != "USD") return false
    val ny = now.toLocalDateTime(NEW_YORK)
    // Ab dem regulären Handelsschluss liegt der Zeitpunkt nicht mehr im Puffer.
    if (ny.time >= US_REGULAR_CLOSE) return false
    // The 16:00 close is built on the New York calendar date of now, so daylight saving shifts are
    // handled by the time zone and not by a fixed offset.
    val close = LocalDateTime(ny.date, US_REGULAR_CLOSE).toInstant(NEW_YORK)
    // Example: 15:58:30 New York gives 90 seconds to the close, which is within 2 minutes, so the
    // result is true. 15:57 gives 3 minutes, so the result is false.
    return close - now <= buffer
}

/**
 * Darf geschlossen werden? Aktuelle [MarketSession] ist `REGULAR` **und** [now] liegt **nicht**
 * im Schlusspuffer ([inClosingBuffer]). Eine Session-Auskunft `null` gilt als **nicht** erlaubt.
 *
 * Die Zeitgrenze wirkt **zusätzlich** zur Session-Auskunft, da diese kurz vor Handelsschluss
 * noch `REGULAR` melden kann.
 */
fun closeAllowedBySession(
    session: MarketSession?,
    now: Instant,
    stock: Stock,
): Boolean =
    session == MarketSession.REGULAR && !inClosingBuffer(now, stock)

// ---------------------------------------------------------------------------
// Auswertung eines gecancelten Order-Ergebnisses (reine Funktionen → testbar)
// ---------------------------------------------------------------------------

/** Maßgebliche Ausführungsmenge eines Endzustands (Betrag); 0 für Nicht-Fill-Zustände. */
fun filledQuantity(state: OrderState?): XBigNum = when (state) {
    is OrderState.PartiallyFilled -> state.filled.abs()
    is OrderState.Filled -> state.totalQuantity.abs()
    is OrderState.PartiallyCancelled -> state.filled.abs()
    else -> XBigNum.ZERO
}

/** Hat die Order irgendetwas ausgeführt (Filled / PartiallyFilled / PartiallyCancelled mit Menge ≠ 0)? */
fun isFillState(state: OrderState?): Boolean = when (state) {
    is OrderState.Filled -> true
    is OrderState.PartiallyFilled -> true
    is OrderState.PartiallyCancelled -> state.filled.sign() != 0
    else -> false
}

/**
 * Ausgeführte Menge der Order, **nie unter der größten beobachteten Zwischenmenge**.
 *
 * Der Endzustand kann weniger melden als zuvor beobachtet wurde; darum gilt der größte
 * beobachtete `filled`-Wert als Untergrenze.
 */
fun filledAtEnd(fill: CancelledOrderFill): XBigNum {
    val end = filledQuantity(fill.endState)
    val seen = fill.maxFilledSeen.abs()
    // Takes the larger of the end-state fill and the biggest fill seen earlier, so a terminal
    // state that reports less can never shrink the count. Example: 30 seen, end state reports 20,
    // result is 30.
    return if (end >= seen) end else seen
}

/**
 * Mehrdeutiger Cancel? Endzustand `Rejected`, obwohl die Order zuvor Ausführungen zeigte
 * (`sawFill`, `maxFilledSeen` ≠ 0 oder `filledSnapshot` ≠ 0).
 */
fun isAmbiguousCancel(fill: CancelledOrderFill): Boolean =
    fill.endState is OrderState.Rejected &&
            (fill.sawFill || fill.maxFilledSeen.sign() != 0 || fill.filledSnapshot.sign() != 0)

/**
 * Was dieses Fill-Ergebnis ggü. dem **DB-Snapshot** zusätzlich an Ausführung bedeutet (Betrag,
 * signiert in der bestellten Richtung) – Tranchen, die die DB **noch nicht** kennt.
 */
fun fillDelta(fill: CancelledOrderFill): XBigNum {
    // Only the part beyond what the DB already knows counts. Example: filledAtEnd 30, snapshot 20,
    // delta 10. For a sell order (negative quantity) this becomes -10.
    val delta = filledAtEnd(fill) - fill.filledSnapshot.abs()
    // A zero or negative difference means the DB already knows at least as much, so nothing is
    // added. Without this, stale broker data could reduce the expected position.
    if (delta.sign() <= 0) return XBigNum.ZERO
    return if (fill.orderQuantity.sign() < 0) delta.unaryMinus() else delta
}

/** Erwartete Position nach allen [fills] (signierte Seiten: Kauf + / Verkauf -). */
fun positionAfterCancel(planPosition: XBigNum, fills: List<CancelledOrderFill>): XBigNum =
    fills.fold(planPosition) { acc, fill -> acc + fillDelta(fill) }

/**
 * In der DB als offen geführte Orders, die der Broker **nicht** als offen kennt – vor dem
 * Markieren auf Ausführungen prüfen ([invisibleOrdersSafeToMark]).
 */
fun invisibleOpenOrders(dbOpenIdents: Set<String>, brokerOpenRefs: Set<String>): Set<String> =
    dbOpenIdents - brokerOpenRefs

/**
 * Bestätigt die Broker-Position den erwarteten Plan-Stand glaubhaft? Position ≠ 0, gleiches
 * Vorzeichen und betragsmäßig ≥ das Erwartete.
 */
fun brokerPositionPlausible(expected: XBigNum, broker: XBigNum): Boolean =
    broker.sign() != 0 && broker.sign() == expected.sign() && broker.abs() >= expected.abs()

/** Erklären **alle anderen** Trades des Instruments den Broker-Bestand bereits? */
fun brokerPositionExplained(broker: XBigNum, otherTrades: XBigNum): Boolean =
    broker.compareTo(otherTrades) == 0

/** Posten des Instruments über **alle** offenen Broker-Positionen. */
fun brokerPositionOf(positions: List<Position>, stock: Stock): XBigNum =
    positions
        .filter { position ->
            (position.contract as? Stock)?.let {
                // Ticker and currency must both match. Positions whose contract is not a Stock are
                // never counted.
                it.tickerSymbol == stock.tickerSymbol && it.currency == stock.currency
            } == true
        }
        .fold(XBigNum.ZERO) { acc, position -> acc + position.size }

/**
 * Zeigt die lokale DB offensichtlich noch nicht alles, was der **Broker** schon weiß?
 *
 * Signale:
 * - ein Fill der Broker-Ansicht **über** dem, was die DB je Order kennt, oder
 * - ein Trade ohne Executions, dessen Einstieg der Broker nicht mehr als offen führt, während
 *   andere Orders noch offen sind.
 */
fun dbLagSuspected(
    brokerFilledByRef: Map<String, XBigNum>,
    dbExecutedByRef: Map<String, XBigNum>,
    hasExecutions: Boolean,
    entryIdent: String?,
    openRefs: Set<String>,
): Boolean =
    brokerFilledByRef.any { (ref, filled) -> filled.abs() > (dbExecutedByRef[ref] ?: XBigNum.ZERO).abs() } ||
        (!hasExecutions && entryIdent != null && entryIdent !in openRefs && openRefs.isNotEmpty())

/**
 * Darf das Markieren der unsichtbaren Orders erfolgen? Hat die DB für **irgendeine** dieser
 * Orders bereits Ausführungen (≠ 0), wird **keine** markiert. `null` = unsicher → nicht markieren.
 */
fun invisibleOrdersSafeToMark(invisible: Set<String>, dbExecutedByRef: Map<String, XBigNum>): Set<String>? =
    if (invisible.any { (dbExecutedByRef[it] ?: XBigNum.ZERO).sign() != 0 }) null else invisible

/**
 * Übersetzt einen Order-Endzustand in das für die Klassifikation relevante Ergebnis.
 * Eine noch aktive Order liefert `null` – „Position nicht bestätigt".
 */
fun closeOrderOutcome(state: OrderState?): CloseOrderOutcome? = when (state) {
    // A missing state is treated the same as an order the broker does not find.
    null, OrderState.NotFound -> CloseOrderOutcome.NotFound
    is OrderState.Rejected -> CloseOrderOutcome.Rejected(state.reason)
    is OrderState.NotTransmitted -> CloseOrderOutcome.Unexpected(state.toString())
    is OrderState.Active -> null
    is OrderState.Filled -> CloseOrderOutcome.Filled
    is OrderState.Cancelled, is OrderState.PartiallyCancelled -> CloseOrderOutcome.Cancelled
}
