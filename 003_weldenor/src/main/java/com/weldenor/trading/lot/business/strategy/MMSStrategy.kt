/*
 * Runs the MMS option strategy: it checks the user's inputs, passes the run to runSignals, and
 * turns the outcome or any exception into a shared MMSState flow that callers can observe. Strike
 * finders keep shortStrike and longStrike in that state current from live quotes. enterSignal then
 * reads those strikes to trade one signal: an optional market long leg first, then a short market
 * entry with take-profit and stop-loss children, which are re-priced from the short's fill price.
 * Each step reports progress or failure through the state's status and message, and broker
 * failures are also pushed on the alerts flow.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.UnsupportedOrderException
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Connections
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.state.MMSState
import com.weldenor.trading.lot.business.strategy.state.MmsMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.toStrategyMessage
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import mu.KotlinLogging
import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.business.strategy.state.MmsAlert
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.observe.Objective
import com.weldenor.trading.common.observe.TrackState
import com.weldenor.trading.lot.business.strategy.state.StrikeInfo
import kotlinx.coroutines.flow.onEach
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB

/**
 * Holds one MMSState that the run in execute, the strike finders and enterSignal all write. Every
 * write goes through update, so concurrent coroutines merge their changes atomically instead of
 * overwriting each other's copies.
 */
class MMSStrategy {

    private val _state = MutableStateFlow(MMSState())
    /**
     * Exposed as the same mutable instance that the strike finders and enterSignal write, so
     * observers read exactly what those writers produce.
     */
    val state: MutableStateFlow<MMSState> = _state

    /**
     * No replay, with room for 8 extra buffered alerts. Alerts are sent with tryEmit, which never
     * suspends, so an alert raised while nothing is collecting is not delivered later.
     */
    private val _alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)
    val alerts: MutableSharedFlow<StrategyAlert> = _alerts

    /**
     * Checks quantity, the license cap, take-profit and stop-loss in that order, and stops at the
     * first failure with status Error before any market access. Valid input goes to runSignals
     * together with the option right derived from the direction.
     */
    suspend fun execute(
        connections: Connections,
        market: String,
        account: String,
        desks: StateFlow<Map<AccountKey, Desk>>,
        transmit: Boolean,
        quantity: Int,
        direction: Direction,
        targetPriceLong: Double?,
        maxDeviationLong: Double?,
        targetPriceShort: Double,
        maxDeviationShort: Double,
        tpShort: Double?,
        slShort: Double?,
        zoneStart: Double,
        zoneEnd: Double,
        startTime: LocalTime,
        endTime: LocalTime,
        maxSignals: Int? = null,
        priceIndexConfig: PriceIndexConfig = PriceIndexConfig(),
    ): Unit = coroutineScope {
        // Clears any message left from an earlier run, so a stale error does not appear beside the
        // new Running status.
        _state.update { it.copy(status = StrategyStatus.Running, message = null) }
        logger.info {
            "MMS-Lauf gestartet: dir=$direction qty=$quantity konto=$account transmit=$transmit " +
                "zone=[$zoneStart..$zoneEnd] fenster=$startTime-$endTime NY " +
                "short(ziel=$targetPriceShort ±$maxDeviationShort tp=$tpShort sl=$slShort) " +
                "long(ziel=$targetPriceLong ±$maxDeviationLong) " +
                "maxSignale=${maxSignals ?: "unbegrenzt"} pi=$priceIndexConfig"
        }
        // Every early return inside try still passes through finally, and finally keeps the Error
        // status that the failed check set.
        try {
            // Zero or negative quantities are rejected. For example, 0 ends the run as Error with
            // InvalidQuantity(0).
            if (quantity <= 0) {
                logger.warn { "MMS: abgebrochen — ungültige Stückzahl $quantity" }
                _state.update {
                    it.copy(status = StrategyStatus.Error, message = StrategyMessage.InvalidQuantity(quantity))
                }
                return@coroutineScope
            }
            // A null license limit means there is no cap. With a cap of 5, quantity 6 fails here
            // and quantity 5 passes.
            quantityLimitViolation(
                quantity,
                LicenseManager.argonMmsMaxQuantity,
            )?.let { exceeded ->
                logger.warn {
                    "MMS: abgebrochen — Stückzahl $quantity über Lizenz-Deckel ${exceeded.max}"
                }
                _state.update { it.copy(status = StrategyStatus.Error, message = exceeded) }
                return@coroutineScope
            }
            // A null take-profit means none is placed. Only a given value has to be strictly
            // positive, so 0.0 is rejected.
            if (tpShort != null && tpShort <= 0.0) {
                logger.warn { "MMS: abgebrochen — ungültiger Take-Profit $tpShort" }
                _state.update {
                    it.copy(status = StrategyStatus.Error, message = MmsMessage.InvalidTakeProfit(tpShort))
                }
                return@coroutineScope
            }
            // Same rule as for the take-profit: a null stop-loss is allowed, while 0.0 or a
            // negative value ends the run as Error.
            if (slShort != null && slShort <= 0.0) {
                logger.warn { "MMS: abgebrochen — ungültiger Stop-Loss $slShort" }
                _state.update {
                    it.copy(status = StrategyStatus.Error, message = MmsMessage.InvalidStopLoss(slShort))
                }
                return@coroutineScope
            }
            // A LONG direction trades puts and every other direction trades calls. runSignals
            // receives all inputs unchanged plus this right.
            val right = if (direction == Direction.LONG) Right.PUT else Right.CALL

            runSignals(
                connections, market, account, desks, transmit, quantity, direction, right,
                targetPriceLong, maxDeviationLong, targetPriceShort, maxDeviationShort, tpShort, slShort,
                zoneStart, zoneEnd, startTime, endTime, maxSignals, priceIndexConfig,
            )
        } catch (e: MarketDataNotAvailableException) {
            logger.error { "MMS: abgebrochen — Marktdaten nicht verfügbar: ${e.message}" }
            // Missing market data is reported with the SPX label. The exception is not rethrown,
            // so execute returns normally.
            _state.update { it.copy(status = StrategyStatus.Error, message = e.toStrategyMessage("SPX")) }
        } catch (e: UnsupportedOrderException) {
            logger.error { "MMS: abgebrochen — Order vom Broker nicht unterstützt: ${e.message}" }
            // An order type the broker does not support ends the run as Error without rethrowing.
            _state.update { it.copy(status = StrategyStatus.Error, message = e.toStrategyMessage()) }
        } catch (e: CancellationException) {
            logger.info { "MMS: Lauf abgebrochen (${e.message})" }
            // Cancellation is recorded as CancelledByUser and rethrown, so the surrounding
            // coroutine still sees it. The Error status keeps finally from resetting it to Idle.
            _state.update { it.copy(status = StrategyStatus.Error, message = MmsMessage.CancelledByUser) }
            throw e
        } catch (e: Exception) {
            logger.error(e) { "MMS: Lauf mit Fehler abgebrochen" }
            // Any other exception is logged with its stack trace, stored as ExecutionFailed and
            // rethrown to the caller.
            _state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.ExecutionFailed) }
            throw e
        } finally {
            // Nur einen noch laufenden Status auf Idle zurücksetzen — gesetzte Fehler bleiben stehen.
            if (_state.value.status == StrategyStatus.Running) {
                _state.update { it.copy(status = StrategyStatus.Idle) }
            }
            logger.info { "MMS-Lauf beendet: status=${_state.value.status} message=${_state.value.message}" }
        }
    }

    companion object {
        /**
         * STRATEGY_IDENT is the lookup key saveTrade uses to find the strategy row. STRATEGY_NAME
         * is used only when that row is created.
         */
        const val STRATEGY_NAME: String = "MMS"
        const val STRATEGY_IDENT: String = "MMS"

        /**
         * Name given to each trade that saveTrade creates.
         */
        private const val TRADE_NAME: String = "MMS"

        const val MAX_QUANTITY_TIER_S: Int = 2
        const val MAX_QUANTITY_TIER_M: Int = 5
        const val MAX_QUANTITY_TIER_L: Int = 12

        internal val logger = KotlinLogging.logger {}

        /**
         * Prüft eine geplante MMS-Stückzahl gegen den Argon-Lizenz-Deckel (null = unbegrenzt).
         */
        fun quantityLimitViolation(size: Int, maxQuantity: Int?): StrategyMessage.QuantityLimitExceeded? =
            when {
                maxQuantity == null -> null
                // A size equal to the cap is allowed: size 5 with max 5 returns null, while size 6
                // with max 5 returns QuantityLimitExceeded(5).
                size > maxQuantity -> StrategyMessage.QuantityLimitExceeded(maxQuantity)
                else -> null
            }
    }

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
        // Without an order manager on the desk nothing can be placed, so the signal ends as
        // AccountNotTradable before any strike or price is read.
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
        // Takes one snapshot of the state. Strike finders may change the state meanwhile, but
        // every strike check below uses this snapshot.
        val s = state.value
        // Only a null short strike aborts the entry. shortStrikeValid is logged but does not block
        // the entry.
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
        // The long leg is optional and required only when the state says a long target was
        // requested. With no request and no strike, the trade runs short-only.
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

        // Leaves the status as it is and changes only the message, so observers can see which
        // symbols the signal picked.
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
        // All four refs are generated even when the long leg or a protection is never built; the
        // unused ones are dropped.
        val idShort = randomStringByKotlinRandom(32)
        val idTp = randomStringByKotlinRandom(32)
        val idSl = randomStringByKotlinRandom(32)

        // 1) Long-Order (Market), sofern ein Long-Strike gewählt ist.
        val longOrder = longStrike?.let {
            // The long uses a positive quantity, meaning a buy, at market with no algo and no
            // limit price.
            Order(
                contract = it.option,
                quantity = quantity.toXBigNum(),
                orderType = OrderType.Market,
                orderRef = idLong,
            )
        }

        // Aktuellen Bid des Shorts gegen Zielpreis und erlaubte Abweichung prüfen.
        val shortOption = shortStrike.option
        // The short is sold, so its bid is checked. The fallback is the bid captured when the
        // strike was found, and a null result aborts with NoCurrentOptionPrice.
        val currentShortPrice = market.prices.currentQuotePrice(
            option = shortOption,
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
                        order = OrderLabel.SHORT,
                        symbol = shortOption.symbol,
                    ),
                )
            }
            return
        }
        // Example: a bid of 2.10 against a target of 2.00 gives a deviation of 0.10. With
        // maxDeviationShort 0.15 the entry goes on; with 0.05 it aborts.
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
                        order = OrderLabel.SHORT,
                        current = currentShortPrice,
                        target = targetPriceShort,
                        tolerance = maxDeviationShort,
                    ),
                )
            }
            return
        }
        // The long price check runs only when a long order exists and both its target and
        // tolerance were given. Otherwise the long is bought at market without any price check.
        if (longOrder != null && targetPriceLong != null && maxDeviationLong != null) {
            // longOrder is built only from a non-null longStrike, so the assertion holds here.
            val longOption = longStrike!!.option
            // The long is bought, so its ask is the relevant quote, with the ask captured at
            // strike selection as the fallback.
            val currentLongPrice = market.prices.currentQuotePrice(
                option = longOption,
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
                            order = OrderLabel.LONG,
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
                            order = OrderLabel.LONG,
                            current = currentLongPrice,
                            target = targetPriceLong,
                            tolerance = maxDeviationLong,
                        ),
                    )
                }
                return
            }
        }

        // The catalog provides the tick size used to round the protection prices. Without it the
        // signal ends with NoMarketData for the short symbol.
        val catalog = market.catalog ?: run {
            state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = StrategyMessage.NoMarketData(shortOption.symbol, true),
                )
            }
            return
        }
        val priceIncrement = catalog.getTickSize(shortOption)
        // A negative quantity marks the short sale, which uses the Adaptive algo with URGENT
        // priority.
        val shortOrder = Order(
            contract = shortOption,
            quantity = (-quantity).toXBigNum(),
            orderType = OrderType.Market,
            algoStrategy = AlgoStrategy.Adaptive(priority = AlgoStrategy.Adaptive.Priority.URGENT),
            orderRef = idShort,
        )

        // TP und SL vorab mit Schätzpreisen relativ zum aktuellen Bid; nach dem Fill
        // werden sie an den realen Fill-Preis gezogen.
        val currentShortPrice2 = currentShortPrice
        // TP and SL start from the bid already checked above, not from a fill. The stop-loss
        // passes its offset negated, the take-profit passes it as given, and both use the short's
        // negative quantity.
        val initialTpPrice = tpShort?.let { priceRelativeToPrice(-quantity, currentShortPrice2, it) }
        val initialSlPrice = slShort?.let { priceRelativeToPrice(-quantity, currentShortPrice2, -it) }
        // Each protection is a copy of the short with the quantity sign flipped back to positive,
        // no algo, its own ref and a tick-rounded price: a limit order for the TP, a stop order
        // for the SL.
        val tpOrder = initialTpPrice?.let {
            shortOrder.copy(
                quantity = shortOrder.quantity.unaryMinus(),
                orderType = OrderType.Limit(priceIncrement.round(it)),
                algoStrategy = null,
                orderRef = idTp
            )
        }
        val slOrder = initialSlPrice?.let {
            shortOrder.copy(
                quantity = shortOrder.quantity.unaryMinus(),
                orderType = OrderType.Stop(priceIncrement.round(it)),
                algoStrategy = null,
                orderRef = idSl
            )
        }
        // Holds zero, one or two protections; the count decides the tree shape built in step 3.
        val ocaChildren = listOfNotNull(tpOrder, slOrder)

        // All built orders are stored before the first placement, including orders that a later
        // abort will never place.
        saveTrade(listOfNotNull(longOrder, shortOrder, tpOrder, slOrder), accountId)

        // 2) Long zuerst einzeln platzieren + Ergebnis prüfen. Nur bei (Teil-)Fill folgt der Short.
        if (longOrder != null) {
            // The symbol comes from the order's first leg, which for this single-contract order is
            // the long option.
            val longSymbol = longOrder.legs.first().contract.symbol
            state.update { it.copy(message = MmsMessage.PlacingLegOrder(OrderLabel.LONG, longSymbol)) }
            logger.info { "MMS: platziere Long-Order $longSymbol ($quantity, transmit=$transmit)" }
            // The long is placed on its own with no children, so the short can depend on how it
            // ends.
            val longResult = orderManager.place(OrderTree.Single(longOrder), accountId, transmit)
            val longState0 = longResult.getState(longOrder)
            // Suspends until the long reaches a terminal or NotTransmitted state. If the place
            // result holds no state for the order, this returns null.
            val finalLong = awaitLeg(
                orderManager = orderManager,
                initial = longState0,
                label = OrderLabel.LONG,
                symbol = longSymbol,
            )
            // Only Filled and PartiallyCancelled let the short follow. PartiallyCancelled
            // continues without changing the message.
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
                is OrderState.Cancelled -> {
                    state.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = MmsMessage.OrderAborted(OrderLabel.LONG),
                        )
                    }
                    return
                }
                is OrderState.NotTransmitted -> {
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
                    // A rejection also raises a LegFailed alert carrying the broker's reason.
                    alerts.tryEmit(
                        MmsAlert.LegFailed(
                            order = OrderLabel.LONG,
                            event = OrderEvent.REJECTED,
                            brokerReason = finalLong.reason,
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
            // Without protections the short is placed alone.
            OrderTree.Single(shortOrder)
        } else {
            // Protections hang under the short as children. Two protections become one OCA group
            // without overfill protection, and a single one is added as a plain child. The two
            // entries below exclude each other, so the children list always has exactly one
            // element. Example: TP only gives Single(short, [Single(tp)]).
            OrderTree.Single(
                shortOrder,
                listOfNotNull(
                    if (ocaChildren.size > 1) {
                        OrderTree.OcaGroup(ocaChildren.map { OrderTree.Single(it) }, withOverfillProtection = false)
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
        // The whole tree is placed in one call. shortResult is queried later for the protections'
        // states as well.
        val shortResult = orderManager.place(shortTree, accountId, transmit)
        // Only the short's own state is awaited here; the protections are not.
        val finalShortState = awaitLeg(
            orderManager = orderManager,
            initial = shortResult.getState(shortOrder),
            label = OrderLabel.SHORT,
            symbol = shortOption.symbol,
        )
        // Handled like the long, except that a partial fill of the short is reported with its
        // average fill price.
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
            is OrderState.Cancelled -> {
                state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = MmsMessage.OrderAborted(OrderLabel.SHORT),
                    )
                }
                return
            }
            is OrderState.NotTransmitted -> {
                // Kein Fill — TP/SL werden nicht nachgezogen.
                state.update {
                    it.copy(
                        status = StrategyStatus.Success,
                        message = MmsMessage.LegTransmittedManualConfirm(OrderLabel.SHORT, adjustTpSl = true),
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
                    MmsAlert.ShortFailedAfterLongFill(
                        event = OrderEvent.REJECTED,
                        brokerReason = finalShortState.reason,
                    )
                } else {
                    MmsAlert.LegFailed(
                        order = OrderLabel.SHORT,
                        event = OrderEvent.REJECTED,
                        brokerReason = finalShortState.reason,
                    )
                }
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
        val tpState = tpOrder?.let { shortResult.getState(it) }
        // Protection states are read from the same placement result as the short's initial state.
        // A protection that was not built gives null.
        val slState = slOrder?.let { shortResult.getState(it) }

        // Only Active protections can be re-priced in step 6. A null or any other state makes the
        // cast yield null.
        val activeTpState = tpState as? OrderState.Active
        val activeSlState = slState as? OrderState.Active

        // TP nicht aktiv? Abbrechen und Alert auslösen
        if (tpOrder != null && tpState !is OrderState.Active) {
            // A reason exists only for a Rejected state; any other inactive state, including null,
            // reports none. At this point the short is already filled, and returning here skips
            // both the SL check and all re-pricing.
            val reason = (tpState as? OrderState.Rejected)?.reason
            logger.error { "MMS: Take-Profit nicht aktiv — Status $tpState, Grund ${reason ?: "-"}" }
            state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = StrategyMessage.OrderRejected(
                        order = OrderLabel.TAKE_PROFIT,
                        brokerReason = reason,
                    ),
                )
            }
            alerts.tryEmit(
                StrategyAlert.ProtectionInactive(
                    order = OrderLabel.TAKE_PROFIT,
                    event = OrderEvent.REJECTED,
                    brokerReason = reason,
                )
            )
            return
        }
        // SL nicht aktiv? Abbrechen und Alert auslösen
        if (slOrder != null && slState !is OrderState.Active) {
            // Checked only after the TP passed. An inactive stop-loss raises StopLossInactive
            // instead of the ProtectionInactive alert used for the TP.
            val reason = (slState as? OrderState.Rejected)?.reason
            logger.error { "MMS: Stop-Loss nicht aktiv — Status $slState, Grund ${reason ?: "-"}" }
            state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = StrategyMessage.OrderRejected(
                        order = OrderLabel.STOP_LOSS,
                        brokerReason = reason,
                    ),
                )
            }
            alerts.tryEmit(
                StrategyAlert.StopLossInactive(
                    event = OrderEvent.REJECTED,
                    brokerReason = reason,
                )
            )
            return
        }

        // 6) TP und SL an den realen Einstiegspreis nachziehen.
        state.update { it.copy(message = MmsMessage.AdjustingTpSlToFillPrice) }
        // Suspends until the order manager reports a Filled or PartiallyCancelled state for the
        // short. `fillPrice` is null only when `avgFillPrice` or its conversion to Double yields
        // null. A short that ended as PartiallyCancelled uses its partial average fill price.
        val fillPrice = orderManager.stateFlow(finalShortState)
            .first { it is OrderState.Filled || it is OrderState.PartiallyCancelled }
            .let {
                when (it) {
                    is OrderState.Filled -> it.avgFillPrice?.toDouble()
                    is OrderState.PartiallyCancelled -> it.avgFillPrice?.toDouble()
                    else -> null
                }
            }
        // The short is filled but has no usable price, so the run ends as Error while any active
        // TP and SL keep their bid-based prices.
        if (fillPrice == null) {
            // Kein Fill-Preis ermittelbar: TP/SL bleiben auf ihrem Initialpreis.
            logger.error { "MMS: kein Fill-Preis für Short ${shortOption.symbol} — TP/SL bleiben auf Initialwerten" }
            state.update { it.copy(status = StrategyStatus.Error, message = MmsMessage.FillPriceUnavailable) }
            return
        }
        logger.info { "MMS: Short ${shortOption.symbol} gefüllt zu $fillPrice — ziehe TP/SL nach" }

        // TP-Order nachziehen
        if (activeTpState != null) {
            // tpShort is non-null here, because an active TP state exists only when tpOrder, and
            // therefore tpShort, was built. The price base moves from the checked bid to the fill;
            // for example, a bid of 2.10 with a fill at 2.05 shifts the base by 0.05.
            val adjustedTpPrice = priceRelativeToPrice(-quantity, fillPrice, tpShort!!)
            val adjustedTpOrder = tpOrder!!.copy(
                orderType = OrderType.Limit(priceIncrement.round(adjustedTpPrice))
            )
            logger.info { "MMS: Take-Profit → ${priceIncrement.round(adjustedTpPrice)}" }
            // The replacement is the original TP copy with only the order type and price changed,
            // so its ref and quantity stay as placed.
            orderManager.replace(activeTpState, adjustedTpOrder)
        }

        // SL-Order nachziehen
        if (activeSlState != null) {
            // Works like the TP adjustment, with the negated stop-loss offset and a stop order
            // type; slShort is non-null for the same reason tpShort is.
            val adjustedSlPrice = priceRelativeToPrice(-quantity, fillPrice, -slShort!!)
            val adjustedSlOrder = slOrder!!.copy(
                orderType = OrderType.Stop(priceIncrement.round(adjustedSlPrice))
            )
            logger.info { "MMS: Stop-Loss → ${priceIncrement.round(adjustedSlPrice)}" }
            orderManager.replace(activeSlState, adjustedSlOrder)
        }

        logger.info { "MMS: Trade vollständig übertragen" }
        // Reached only after any placed protections were active and passed to replace.
        state.update {
            it.copy(
                status = StrategyStatus.Success,
                message = MmsMessage.TradeTransmitted,
            )
        }
    }


    internal enum class StrikeLeg {
        LONG,
        SHORT,
    }

    /** Live view of the struck strikes (short/long), valid flags and the current phase. */
    fun stateFlow(): StateFlow<MMSState> = state

    /** Wartet, bis der Auftragszustand ab [initial] die Abbruchbedingung erfüllt; ohne [initial] sofort null. */
    private suspend fun awaitLeg(
        orderManager: IOrderManager,
        initial: OrderState?,
        label: OrderLabel,
        symbol: String,
    ): OrderState? {
        // No initial state means the placement returned nothing for this order, which enterSignal
        // reports as NoOrderState.
        if (initial == null) return null
        // Nur Zustandswechsel protokollieren, nicht jede Wiederholung desselben Zustands.
        var lastLogged: OrderState? = null
        // lastLogged survives across emissions, so repeated equal states are logged only once. The
        // flow is collected only until the first terminal or NotTransmitted state.
        return orderManager.stateFlow(initial)
            .onEach { s ->
                if (s != lastLogged) { lastLogged = s; logger.info { "MMS: $label $symbol → $s" } }
            }
            .first { it.isTerminal || it is OrderState.NotTransmitted }
    }

    /**
     * Eine Strike-Nachführung für [leg]. Track → setze den Strike aus dem Best; clear bei Verlust.
     * Bei einem Fehler wird der Strike geleert.
     */
    internal suspend fun runStrikeFinder(
        market: Market,
        leg: StrikeLeg,
        right: Right,
        options: List<Option>,
        targetPrice: Double,
        tolerance: Double,
    ) {
        // Collects until it is cancelled or the tracker flow ends. Each emission either replaces
        // or clears this leg's strike in the shared state.
        try {
            val isShort = leg == StrikeLeg.SHORT
            // The short uses the AT_LEAST bound on the bid and the long uses the AT_MOST bound on
            // the ask, matching the side each leg is priced at in enterSignal.
            val objective: Objective.Target = if (isShort) {
                Objective.Target(targetPrice, Objective.Target.Bound.AT_LEAST)
            } else {
                Objective.Target(targetPrice, Objective.Target.Bound.AT_MOST)
            }
            val quoteSide = if (isShort) QuoteSide.BID else QuoteSide.ASK
            trackOptionByQuote(market.prices, options, objective, quoteSide).collect { state ->
                when (state) {
                    is TrackState.Hit -> {
                        // The best option's bid and ask come from the hit's subjects map. A
                        // missing entry gives a null bid and ask.
                        val bidAsk = state.subjects[state.best]
                        // The strike is stored with the quotes from this emission, which later
                        // serve as the price fallback in enterSignal.
                        applyStrike(leg, toStrikeInfo(state.best, bidAsk?.bid, bidAsk?.ask), targetPrice, tolerance)
                    }
                    is TrackState.Searching, is TrackState.NoFeasible -> clearStrike(leg)
                }
            }
        } catch (c: CancellationException) {
            // Cancellation is rethrown untouched, so the last strike stays in the state and the
            // coroutine ends as cancelled. Only other failures clear the strike.
            throw c
        } catch (e: Exception) {
            logger.error(e) { "MMS: Strike-Nachführung $leg ($right, Ziel $targetPrice ±$tolerance) abgebrochen — Strike bleibt leer" }
            clearStrike(leg)
        }
    }

    /**
     * Resets both the strike and its valid flag for one leg, so enterSignal sees no strike for
     * that leg.
     */
    private fun clearStrike(leg: StrikeLeg) = state.update {
        when (leg) {
            StrikeLeg.SHORT -> it.copy(shortStrike = null, shortStrikeValid = false)
            StrikeLeg.LONG -> it.copy(longStrike = null, longStrikeValid = false)
        }
    }

    /**
     * The strike is stored even when invalid; validity only sets the shortStrikeValid or
     * longStrikeValid flag. Example: mid 2.05, target 2.00 and tolerance 0.10 give a distance of
     * 0.05, so valid is true; mid 2.15 gives 0.15, so valid is false.
     */
    private fun applyStrike(leg: StrikeLeg, info: StrikeInfo, targetPrice: Double, tolerance: Double) {
        // Gültig, wenn der Mid-Preis höchstens [tolerance] vom Zielpreis abweicht.
        val valid = abs(info.midPrice() - targetPrice) <= tolerance
        state.update {
            when (leg) {
                StrikeLeg.SHORT -> it.copy(shortStrike = info, shortStrikeValid = valid)
                StrikeLeg.LONG -> it.copy(longStrike = info, longStrikeValid = valid)
            }
        }
    }


    /**
     * Builds the display text from whichever quotes are present, such as "Bid 1.2 - Ask 1.3", or
     * only "Bid 1.2" when the ask is null.
     */
    private fun toStrikeInfo(option: Option, bid: XBigNum?, ask: XBigNum?): StrikeInfo =
        StrikeInfo(option, listOfNotNull(bid?.let { "Bid $it" }, ask?.let { "Ask $it" }).joinToString(" - "), bid, ask)

    /**
     * Persistiert Orders: findet oder erzeugt [StrategyDB] und [TradeDB] per Command und haengt
     * alle Orders dort ein. No-op bei leerer Orderliste.
     */
    private fun saveTrade(orders: List<Order>, accountId: String?) {
        // enterSignal always passes at least the short order, so this guard only matters for other
        // callers.
        if (orders.isEmpty()) return
        // Each order is stored as its ref paired with its formatted text. The refs are non-null
        // because every order built in enterSignal sets one.
        val refToText = orders.map { it.orderRef!! to OrderTextFormat.format(it) }.toTypedArray()
        // The strategy row is looked up by STRATEGY_IDENT and created if absent. The trade is
        // created under it with TRADE_NAME and autoClean, with no query function given.
        CreateTradeAndOrderCmd(
            findOrCreateStrategy = {
                FindOrCreateStrategyCmd(
                    queryFct = { it.ident.eq(STRATEGY_IDENT) },
                    createFct = { it.ident = STRATEGY_IDENT },
                    name = STRATEGY_NAME,
                    description = "autocreated ${now()}",
                ).execute().strategy
            },
            findOrCreateTrade = { strategy ->
                FindOrCreateTradeCmd(
                    queryFct = null,
                    createFct = { it.name = TRADE_NAME },
                    strategy = strategy,
                    name = TRADE_NAME,
                    autoClean = true,
                    description = "autocreated ${now()}",
                ).execute().trade
            },
            orders = refToText,
            account = accountId,
        ).execute()
    }

    private fun shortBracketMessage(shortOption: Option, sizeShort: Int, transmit: Boolean,
                                    initialTpPrice: Double?, initialSlPrice: Double?, priceIncrement: PriceIncrement): String =
        "MMS: platziere Short-Bracket ${shortOption.symbol} ($sizeShort, transmit=$transmit, tp=${initialTpPrice?.let { priceIncrement.round(it) }}, sl=${initialSlPrice?.let { priceIncrement.round(it) }})"
}
