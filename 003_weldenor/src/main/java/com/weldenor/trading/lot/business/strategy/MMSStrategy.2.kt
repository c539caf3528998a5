/*
 * Runs one options trade entry for a signal. It reads a short strike and an optional long strike
 * that were stored in its own state earlier, and checks current quotes against the target prices.
 * It then places a market long on its own and, only after that leg ends filled or partially
 * cancelled, places a short market order with limit take-profit and stop-loss children. Each step
 * reports progress by replacing the status and message in a state flow, and failures that need
 * attention are also sent on an alert flow. Most early returns set an error status, but a leg that
 * waits for external confirmation ends with success and stops there. Once the short has filled,
 * the active TP and SL orders are replaced at prices recomputed from the real average fill price
 * and rounded to the short option's tick size.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.business.strategy.state.MMSState
import com.weldenor.trading.lot.business.strategy.state.MmsAlert
import com.weldenor.trading.lot.business.strategy.state.MmsMessage
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import mu.KotlinLogging

/**
 * Holds a single entry workflow. The mutable state lives in the two flows below, so a run both
 * reads from and writes to the same state object that other code fills with strike choices.
 */
class MMSStrategy {

    /**
     * Every update in this class uses copy with only status and/or message, so the strike fields
     * and validity flags set elsewhere stay untouched. Because update retries its lambda
     * atomically, concurrent writers do not lose each other's changes.
     */
    private val state = MutableStateFlow(MMSState())
    /**
     * There is no replay, so an alert sent while nobody collects is lost. With slow collectors,
     * tryEmit returns false once the 8 extra buffer slots are full, and that alert is dropped as
     * well.
     */
    private val alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)

    // Setzt ein Signal um: optional zuerst den Long-Leg, dann den Short-Leg mit TP/SL,
    // danach werden TP/SL an den realen Fill-Preis des Shorts gezogen.
    suspend fun enterSignal(
        market: Market,
        desk: Desk,
        transmit: Boolean,
        quantity: Int,
        targetPriceLong: Double?,
        maxDeviationLong: Double?,
        targetPriceShort: Double,
        maxDeviationShort: Double,
        tpShort: Double?,
        slShort: Double?,
        signal: PriceSignal,
    ) {
        // With no order manager on the desk, nothing can be placed, so the run stops before any
        // quote check or order construction.
        val orderManager = desk.orders ?: run {
            state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = StrategyMessage.AccountNotTradable,
                )
            }
            return
        }
        val accountId = desk.accountNumber
        // A single snapshot of the state is read here, so the strikes and validity flags used for
        // the rest of the run do not change even if the state flow is updated concurrently.
        val s = state.value
        // The short strike is a precondition: it must have been stored in the state before this
        // call. If it is null, the run aborts with a SHORT-labelled error.
        val shortStrike = s.shortStrike ?: run {
            logger.warn {
                "MMS: Einstieg abgebrochen — kein Short-Strike für Ziel " +
                        "$targetPriceShort ermittelt"
            }
            state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = MmsMessage.NoStrikeForTarget(OrderLabel.SHORT),
                )
            }
            return
        }
        val longStrike = s.longStrike
        // A missing long strike is only an error when a long target was requested. If no long was
        // requested and the strike is null, the trade simply runs without a long leg.
        if (s.longTargetRequested && longStrike == null) {
            logger.warn {
                "MMS: Einstieg abgebrochen — kein Long-Strike für Ziel " +
                        "$targetPriceLong ermittelt"
            }
            state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = MmsMessage.NoStrikeForTarget(OrderLabel.LONG),
                )
            }
            return
        }
        logger.info {
            "MMS: Einstieg mit Short ${shortStrike.option.symbol} (gültig=${s.shortStrikeValid})" +
                    ", Long ${longStrike?.option?.symbol ?: "-"} (gültig=${s.longStrikeValid})"
        }

        // Only the message is changed here and the status is left as it was. This announces the
        // signal before any price check can still abort the run.
        state.update {
            it.copy(
                message = MmsMessage.SignalReceived(
                    direction = signal.direction.toString(),
                    shortSymbol = shortStrike.option.symbol,
                    longSymbol = longStrike?.option?.symbol,
                )
            )
        }

        // Alle eigenen Order-Refs legt die Strategie selbst an —
        // ob transmittiert wird, entscheidet allein der place()-Flag.
        val idLong = randomStringByKotlinRandom(32)
        // Each order gets its own random 32-character selfRef. getState lookups later find each
        // leg in the placement result by its order, and the TP/SL replacements keep these refs
        // because copy only changes the order type.
        val idShort = randomStringByKotlinRandom(32)
        val idTp = randomStringByKotlinRandom(32)
        val idSl = randomStringByKotlinRandom(32)

        // 1) Long-Order (Market), sofern ein Long-Strike gewählt ist.
        val longOrder = longStrike?.let {
            // The long leg is a plain market order for +quantity with no algo. The short below
            // uses the negated quantity.
            Order(
                leg = it.option,
                quantity = quantity.toXBigNum(),
                type = OrderType.Market,
                selfRef = idLong,
            )
        }

        // Aktuellen Bid des Shorts gegen Zielpreis und erlaubte Abweichung prüfen.
        val shortOption = shortStrike.option
        // If no bid can be obtained for the short, the run aborts before anything is recorded or
        // placed.
        val currentShortPrice = market.prices.currentQuotePrice(
            leg = shortOption,
            side = QuoteSide.BID,
            fallback = shortStrike.bid,
        ) ?: run {
            logger.warn {
                "MMS: Einstieg abgebrochen — kein aktueller Bid für Short " +
                        shortOption.symbol
            }
            state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = MmsMessage.NoCurrentOptionPrice(
                        label = OrderLabel.SHORT,
                        symbol = shortOption.symbol,
                    ),
                )
            }
            return
        }
        // The check is symmetric and inclusive. For example, with target 1.25 and an allowed
        // deviation of 0.10, a bid of 1.20 gives a deviation of 0.05 and passes, a bid of 1.35
        // gives exactly 0.10 and still passes, and a bid of 1.40 aborts.
        val shortDeviation = abs(currentShortPrice - targetPriceShort)
        if (shortDeviation > maxDeviationShort) {
            logger.warn {
                "MMS: Einstieg abgebrochen — Short-Preisabweichung zu groß: " +
                        "aktuell $currentShortPrice, Ziel $targetPriceShort, " +
                        "erlaubt ±$maxDeviationShort"
            }
            state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = MmsMessage.PriceDeviationTooLarge(
                        label = OrderLabel.SHORT,
                        current = currentShortPrice,
                        target = targetPriceShort,
                        maxDeviation = maxDeviationShort,
                    ),
                )
            }
            return
        }
        // The long ask is checked only when a long order exists and both targetPriceLong and
        // maxDeviationLong are given. If either value is null, the long is placed with no price
        // check.
        if (longOrder != null && targetPriceLong != null && maxDeviationLong != null) {
            // longStrike is non-null here, because longOrder is only built from a non-null
            // longStrike.
            val longOption = longStrike!!.option
            val currentLongPrice = market.prices.currentQuotePrice(
                leg = longOption,
                side = QuoteSide.ASK,
                fallback = longStrike.ask,
            ) ?: run {
                logger.warn {
                    "MMS: Einstieg abgebrochen — kein aktueller Ask für Long " +
                            longOption.symbol
                }
                state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = MmsMessage.NoCurrentOptionPrice(
                            label = OrderLabel.LONG,
                            symbol = longOption.symbol,
                        ),
                    )
                }
                return
            }
            val longDeviation = abs(currentLongPrice - targetPriceLong)
            if (longDeviation > maxDeviationLong) {
                logger.warn {
                    "MMS: Einstieg abgebrochen — Long-Preisabweichung zu groß: " +
                            "aktuell $currentLongPrice, Ziel $targetPriceLong, " +
                            "erlaubt ±$maxDeviationLong"
                }
                state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = MmsMessage.PriceDeviationTooLarge(
                            label = OrderLabel.LONG,
                            current = currentLongPrice,
                            target = targetPriceLong,
                            maxDeviation = maxDeviationLong,
                        ),
                    )
                }
                return
            }
        }

        // The catalog is needed only for the tick size. A missing catalog aborts after the price
        // checks but before any order is recorded or placed.
        val catalog = market.catalog ?: run {
            state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = StrategyMessage.NoMarketData(shortOption.symbol, true),
                )
            }
            return
        }
        // The short option's tick size is used to round both the TP limit price and the SL stop
        // price, both initially and after the fill.
        val priceIncrement = catalog.getTickSize(shortOption)
        // The short is a market order for -quantity with an urgent adaptive algo. For quantity 3
        // it carries -3, and the TP/SL copies flip this to +3 to close the position.
        val shortOrder = Order(
            leg = shortOption,
            quantity = (-quantity).toXBigNum(),
            type = OrderType.Market,
            algo = AlgoStrategy.Adaptive(priority = AlgoStrategy.Adaptive.Priority.URGENT),
            selfRef = idShort,
        )

        // TP und SL vorab mit Schätzpreisen relativ zum aktuellen Bid; nach dem Fill
        // werden sie an den realen Fill-Preis gezogen.
        val currentShortPrice2 = currentShortPrice
        // Both prices start from the current bid, not from a fill. The TP offset is passed as
        // given and the SL offset is negated, and each is only computed when its input is
        // non-null.
        val initialTpPrice = tpShort?.let { priceRelativeToPrice(-quantity, currentShortPrice2, it) }
        val initialSlPrice = slShort?.let { priceRelativeToPrice(-quantity, currentShortPrice2, -it) }
        // The TP is a copy of the short with the quantity sign flipped, a limit type at the
        // rounded price, no algo, and its own selfRef. The SL below is built the same way but uses
        // a stop type.
        val tpOrder = initialTpPrice?.let {
            shortOrder.copy(
                quantity = shortOrder.quantity.unaryMinus(),
                type = OrderType.Limit(priceIncrement.round(it)),
                algo = null,
                selfRef = idTp
            )
        }
        val slOrder = initialSlPrice?.let {
            shortOrder.copy(
                quantity = shortOrder.quantity.unaryMinus(),
                type = OrderType.Stop(priceIncrement.round(it)),
                algo = null,
                selfRef = idSl
            )
        }
        val ocaChildren = listOfNotNull(tpOrder, slOrder)

        // All built orders are recorded before the first placement. Saving therefore happens even
        // when the long or the short later fails and the short or its protections are never
        // placed.
        saveTrade(listOfNotNull(longOrder, shortOrder, tpOrder, slOrder), accountId)

        // 2) Long zuerst einzeln platzieren + Ergebnis prüfen. Nur bei (Teil-)Fill folgt der Short.
        if (longOrder != null) {
            val longSymbol = longOrder.legs.first().contract.symbol
            state.update { it.copy(message = MmsMessage.PlacingLegOrder(OrderLabel.LONG, longSymbol)) }
            logger.info { "MMS: platziere Long-Order $longSymbol ($quantity, transmit=$transmit)" }
            // The long is placed as a single tree on its own. The short is only built into a tree
            // and placed after this leg resolves, so a failed long never leaves an open short.
            val longResult = orderManager.place(OrderTree.Single(longOrder), accountId, transmit)
            val longState0 = longResult.getState(ref = longOrder)
            val finalLong = awaitLeg(
                orderManager = orderManager,
                initial = longState0,
                label = OrderLabel.LONG,
                symbol = longSymbol,
            )
            // Filled updates only the message. PartiallyCancelled continues to the short with no
            // message change. PendingExternal returns with a Success status. Every other listed
            // state aborts with an error, and any unlisted state throws IllegalStateException via
            // error().
            when (finalLong) {
                null -> {
                    state.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = MmsMessage.NoOrderState(OrderLabel.LONG),
                        )
                    }
                    return
                }
                is OrderState.Filled -> state.update {
                    it.copy(message = MmsMessage.OrderFilled(OrderLabel.LONG, finalLong.avgFillPrice.toString()))
                }
                is OrderState.PartiallyCancelled -> { /* weitermachen */ }
                is OrderState.Aborted -> {
                    state.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = MmsMessage.OrderAborted(OrderLabel.LONG),
                        )
                    }
                    return
                }
                is OrderState.PendingExternal -> {
                    // Manuelle Bestätigung nötig: der Short-Leg folgt nicht.
                    state.update {
                        it.copy(
                            status = StrategyStatus.Success,
                            message = MmsMessage.LegTransmittedManualConfirm(OrderLabel.LONG),
                        )
                    }
                    return
                }
                is OrderState.Rejected -> {
                    state.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = StrategyMessage.OrderRejected(OrderLabel.LONG, finalLong.reason),
                        )
                    }
                    // A rejected long is the only long outcome that also sends an alert. Aborted,
                    // NotFound and a null state only set the status and message.
                    alerts.tryEmit(
                        MmsAlert.LegFailed(
                            label = OrderLabel.LONG,
                            event = OrderEvent.REJECTED,
                            reason = finalLong.reason,
                        )
                    )
                    return
                }
                is OrderState.NotFound -> {
                    state.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = StrategyMessage.OrderNotFound(OrderLabel.LONG),
                        )
                    }
                    return
                }
                else -> error("awaitLeg liefert nur Endzustände, bekam $finalLong")
            }
        }

        // 3) Short-Tree: Entry mit TP/SL als Kindern — bei zwei Protektionen als OCA-Gruppe.
        val shortTree = if (ocaChildren.isEmpty()) {
            // With neither TP nor SL, the short is placed as a bare single order with no children.
            OrderTree.Single(shortOrder)
        } else {
            // With both protections, the tree becomes Single(short, [OcaGroup([Single(tp),
            // Single(sl)], blocking = false)]). With only one, it becomes Single(short,
            // [Single(that one)]). The two listOfNotNull entries are mutually exclusive, so
            // exactly one child is added.
            OrderTree.Single(
                shortOrder,
                listOfNotNull(
                    if (ocaChildren.size > 1) {
                        OrderTree.OcaGroup(ocaChildren.map { OrderTree.Single(it) }, blocking = false)
                    } else {
                        null
                    },
                    if (ocaChildren.size == 1) OrderTree.Single(ocaChildren.first()) else null,
                ),
            )
        }

        // 4) Dann Short platzieren.
        state.update { it.copy(message = MmsMessage.PlacingLegOrder(OrderLabel.SHORT, shortOption.symbol)) }
        logger.info {
            "MMS: platziere Short-Order ${shortOption.symbol} (${-quantity}, transmit=$transmit), " +
                    "TP ${initialTpPrice?.let { priceIncrement.round(it) } ?: "-"}, " +
                    "SL ${initialSlPrice?.let { priceIncrement.round(it) } ?: "-"}"
        }
        // The TP and SL go out in the same placement call as the short, as its children, so their
        // states are read from this same result further down.
        val shortResult = orderManager.place(shortTree, accountId, transmit)
        val finalShortState = awaitLeg(
            orderManager = orderManager,
            initial = shortResult.getState(ref = shortOrder),
            label = OrderLabel.SHORT,
            symbol = shortOption.symbol,
        )
        // Unlike the long, a PartiallyCancelled short gets its own partial-fill message and goes
        // on to the TP/SL adjustment. PendingExternal returns with a Success status and the
        // bracket flag, leaving TP/SL at their initial prices.
        when (finalShortState) {
            null -> {
                state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = MmsMessage.NoOrderState(OrderLabel.SHORT),
                    )
                }
                return
            }
            is OrderState.Filled -> state.update {
                it.copy(
                    message = MmsMessage.OrderFilled(
                        OrderLabel.SHORT,
                        finalShortState.avgFillPrice.toString(),
                    )
                )
            }
            is OrderState.PartiallyCancelled -> state.update {
                it.copy(
                    message = MmsMessage.OrderPartiallyFilled(
                        OrderLabel.SHORT,
                        finalShortState.avgFillPrice.toString(),
                    )
                )
            }
            is OrderState.Aborted -> {
                state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = MmsMessage.OrderAborted(OrderLabel.SHORT),
                    )
                }
                return
            }
            is OrderState.PendingExternal -> {
                // Kein Fill — TP/SL werden nicht nachgezogen.
                state.update {
                    it.copy(
                        status = StrategyStatus.Success,
                        message = MmsMessage.LegTransmittedManualConfirm(OrderLabel.SHORT, bracket = true),
                    )
                }
                return
            }
            is OrderState.Rejected -> {
                state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.OrderRejected(OrderLabel.SHORT, finalShortState.reason),
                    )
                }
                // Gab es einen Long-Leg → eigener Alarm für den Long ohne Short.
                // Ohne Long-Leg → normaler Leg-Fehler.
                val stopEvent = if (longOrder != null) {
                    // This alert carries no label, because it always describes the short failing
                    // after a long leg was placed.
                    MmsAlert.ShortFailedAfterLongFill(
                        event = OrderEvent.REJECTED,
                        reason = finalShortState.reason,
                    )
                } else {
                    MmsAlert.LegFailed(
                        label = OrderLabel.SHORT,
                        event = OrderEvent.REJECTED,
                        reason = finalShortState.reason,
                    )
                }
                // This alert is also subject to the drop rule of the alerts flow when its buffer
                // is full.
                alerts.tryEmit(stopEvent)
                return
            }
            is OrderState.NotFound -> {
                state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.OrderNotFound(OrderLabel.SHORT)
                    )
                }
                return
            }
            else -> error("awaitLeg liefert nur Endzustände, bekam $finalShortState")
        }

        // 5) TP und SL prüfen ob sie platziert wurden
        val tpState = tpOrder?.let { shortResult.getState(ref = it) }
        val slState = slOrder?.let { shortResult.getState(ref = it) }

        // A safe cast yields null for any non-Active state. Only a non-null value here later
        // allows a replace.
        val activeTpState = tpState as? OrderState.Active
        val activeSlState = slState as? OrderState.Active

        // TP nicht aktiv? Abbrechen und Alert auslösen
        if (tpOrder != null && tpState !is OrderState.Active) {
            // reason is filled only for a Rejected state. For a null state or any other non-Active
            // state, it stays null and the log prints "-".
            val reason = (tpState as? OrderState.Rejected)?.reason
            logger.error { "MMS: Take-Profit nicht aktiv — Status $tpState, Grund ${reason ?: "-"}" }
            state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = StrategyMessage.OrderRejected(
                        label = OrderLabel.TAKE_PROFIT,
                        reason = reason,
                    ),
                )
            }
            alerts.tryEmit(
                StrategyAlert.ProtectionInactive(
                    label = OrderLabel.TAKE_PROFIT,
                    event = OrderEvent.REJECTED,
                    reason = reason,
                )
            )
            // Returning here skips the SL check and both replacements. An inactive TP therefore
            // leaves an active SL at its initial price, and only the TP alert is sent.
            return
        }
        // SL nicht aktiv? Abbrechen und Alert auslösen
        if (slOrder != null && slState !is OrderState.Active) {
            val reason = (slState as? OrderState.Rejected)?.reason
            logger.error { "MMS: Stop-Loss nicht aktiv — Status $slState, Grund ${reason ?: "-"}" }
            state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = StrategyMessage.OrderRejected(
                        label = OrderLabel.STOP_LOSS,
                        reason = reason,
                    ),
                )
            }
            alerts.tryEmit(
                StrategyAlert.StopLossInactive(
                    event = OrderEvent.REJECTED,
                    reason = reason,
                )
            )
            // Both protection checks run before any fill price is awaited, so an adjustment is
            // only attempted when every protection that was built is active.
            return
        }

        // 6) TP und SL an den realen Einstiegspreis nachziehen.
        state.update { it.copy(message = MmsMessage.AdjustingTpSlToFillPrice) }
        // Suspends until the order manager reports a Filled state for the short. Because `first`
        // only passes a Filled value, the cast cannot fail. `fillPrice` is null only when
        // `avgFillPrice` or its conversion to Double yields null. A short that ended as
        // PartiallyCancelled takes its average fill price directly from that final state.
        val fillPrice = if (finalShortState is OrderState.PartiallyCancelled) {
            finalShortState.avgFillPrice?.toDouble()
        } else {
            orderManager.stateFlow(finalShortState)
                .first { it is OrderState.Filled }
                .let { (it as? OrderState.Filled)?.avgFillPrice?.toDouble() }
        }
        if (fillPrice == null) {
            // Kein Fill-Preis ermittelbar: TP/SL bleiben auf ihrem Initialpreis.
            logger.error { "MMS: kein Fill-Preis für Short ${shortOption.symbol} — TP/SL bleiben auf Initialwerten" }
            // The run ends with an error status but sends no alert. The TP/SL placed earlier stay
            // active at their bid-based prices.
            state.update { it.copy(status = StrategyStatus.Error, message = MmsMessage.FillPriceUnavailable) }
            return
        }
        logger.info { "MMS: Short ${shortOption.symbol} gefüllt zu $fillPrice — ziehe TP/SL nach" }

        // TP-Order nachziehen
        if (activeTpState != null) {
            // tpShort is non-null here: activeTpState is non-null only when tpOrder exists, and
            // tpOrder exists only when tpShort was non-null. The same chain holds for slShort
            // below.
            val adjustedTpPrice = priceRelativeToPrice(-quantity, fillPrice, tpShort!!)
            val adjustedTpOrder = tpOrder!!.copy(
                type = OrderType.Limit(priceIncrement.round(adjustedTpPrice))
            )
            logger.info { "MMS: Take-Profit → ${priceIncrement.round(adjustedTpPrice)}" }
            // The replacement keeps the original quantity, the selfRef idTp and the null algo;
            // only the limit price moves to the fill-based value.
            orderManager.replace(activeTpState, adjustedTpOrder)
        }

        // SL-Order nachziehen
        if (activeSlState != null) {
            // The SL offset is negated here in the same way as for its initial price, so the
            // initial and adjusted SL are computed by the same rule, only from a different base
            // price.
            val adjustedSlPrice = priceRelativeToPrice(-quantity, fillPrice, -slShort!!)
            val adjustedSlOrder = slOrder!!.copy(
                type = OrderType.Stop(priceIncrement.round(adjustedSlPrice))
            )
            logger.info { "MMS: Stop-Loss → ${priceIncrement.round(adjustedSlPrice)}" }
            orderManager.replace(activeSlState, adjustedSlOrder)
        }

        logger.info { "MMS: Trade vollständig übertragen" }
        // A Success status here means the short resolved as filled or partially cancelled, every
        // built protection was active, and the replace was called for each of them. The results of
        // replace are not checked.
        state.update {
            it.copy(
                status = StrategyStatus.Success,
                message = MmsMessage.TradeTransmitted,
            )
        }
    }

    companion object {
        internal val logger = KotlinLogging.logger {}
    }
}
