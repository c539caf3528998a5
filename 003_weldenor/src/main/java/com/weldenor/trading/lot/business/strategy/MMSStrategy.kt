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

class MMSStrategy {

    private val _state = MutableStateFlow(MMSState())
    val state: StateFlow<MMSState> = _state

    /**
     * The extra buffer lets up to 8 alerts be emitted without suspending when collectors are slow.
     */
    private val _alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)
    val alerts: SharedFlow<StrategyAlert> = _alerts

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
        _state.update { it.copy(status = StrategyStatus.Running, message = null) }
        logger.info {
            "MMS-Lauf gestartet: dir=$direction qty=$quantity konto=$account transmit=$transmit " +
                "zone=[$zoneStart..$zoneEnd] fenster=$startTime-$endTime NY " +
                "short(ziel=$targetPriceShort ±$maxDeviationShort tp=$tpShort sl=$slShort) " +
                "long(ziel=$targetPriceLong ±$maxDeviationLong) " +
                "maxSignale=${maxSignals ?: "unbegrenzt"} pi=$priceIndexConfig"
        }
        try {
            // Checked before the licence limit, so zero or negative quantities get their own
            // message instead of a limit violation.
            if (quantity <= 0) {
                logger.warn { "MMS: abgebrochen — ungültige Stückzahl $quantity" }
                _state.update {
                    it.copy(status = StrategyStatus.Error, message = StrategyMessage.InvalidQuantity(quantity))
                }
                return@coroutineScope
            }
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
            // A null take-profit or stop-loss means unset; only a given value of zero or less is
            // rejected.
            if (tpShort != null && tpShort <= 0.0) {
                logger.warn { "MMS: abgebrochen — ungültiger Take-Profit $tpShort" }
                _state.update {
                    it.copy(status = StrategyStatus.Error, message = MmsMessage.InvalidTakeProfit(tpShort))
                }
                return@coroutineScope
            }
            if (slShort != null && slShort <= 0.0) {
                logger.warn { "MMS: abgebrochen — ungültiger Stop-Loss $slShort" }
                _state.update {
                    it.copy(status = StrategyStatus.Error, message = MmsMessage.InvalidStopLoss(slShort))
                }
                return@coroutineScope
            }
            // LONG trades puts and SHORT trades calls; the same right is used for searching the
            // chain and for placing the order.
            val right = if (direction == Direction.LONG) Right.PUT else Right.CALL

            // Optionskette wird erst bei Bedarf geladen und danach wiederverwendet.
            var cachedOptions: List<Option>? = null

            /**
             * Liefert die 0DTE-SPXW-Optionskette für [right]; nach dem ersten Laden aus [cachedOptions].
             */
            suspend fun loadOptions(market: Market): List<Option>? {
                // Returns early from the cache, so the chain is searched once per run and later
                // trades reuse the strikes of the first load.
                cachedOptions?.let { return it }
                _state.update { it.copy(message = StrategyMessage.LoadingOptionChain) }
                val catalog = market.catalog
                if (catalog == null) {
                    logger.warn { "MMS: abgebrochen — Market ohne Optionskatalog" }
                    _state.update {
                        it.copy(status = StrategyStatus.Error, message = MmsMessage.NoZeroDteOptions)
                    }
                    return null
                }
                val options = catalog
                    .searchOptions(Index.SPX, today(newYorkTimezone), right = right, root = "SPXW")
                    .sortedBy { it.strike }
                // An empty chain is reported as an error status but only skips this signal; the
                // loop keeps waiting for further signals.
                if (options.isEmpty()) {
                    logger.warn { "MMS: abgebrochen — keine 0DTE-SPXW-$right-Optionen für ${today(newYorkTimezone)}" }
                    _state.update {
                        it.copy(status = StrategyStatus.Error, message = MmsMessage.NoZeroDteOptions)
                    }
                    return null
                }
                logger.info { "MMS: Optionskette SPXW $right ${today(newYorkTimezone)} geladen — ${options.size} Strikes" }
                _state.update {
                    // Only the list matching the direction is filled; the other is cleared so the
                    // state never shows a stale chain from an earlier run.
                    it.copy(
                        longOptions = if (direction == Direction.LONG) options else emptyList(),
                        shortOptions = if (direction == Direction.SHORT) options else emptyList(),
                    )
                }
                cachedOptions = options
                return options
            }

            // Handelsfenster in NY-Zeit als Instants
            val periodStart =
                today(newYorkTimezone).atTime(startTime).toInstant(newYorkTimezone)
            val period = 15.seconds
            val piPeriod = priceIndexConfig.piPeriod
            // Zone bounds are ordered with minOf and maxOf so a zone entered in either order, e.g.
            // 10..5, becomes the range 5..10.
            val endBarTime = minOf(zoneStart, zoneEnd)..maxOf(zoneStart, zoneEnd)
            val periodEnd = today(newYorkTimezone).atTime(endTime).toInstant(newYorkTimezone)
            var signalsFired = 0
            var inProgress = false
            // Long-Arming: nur scharf, wenn Soll-Preis und maximale Abweichung für Long gesetzt sind.
            _state.update { it.copy(armed = targetPriceLong != null && maxDeviationLong != null) }

            // Negative remaining means the end time already passed today; the run ends without an
            // error status and finally resets it to Idle.
            val remaining = periodEnd - now()
            if (remaining.isNegative()) {
                logger.info { "MMS: Endzeit $endTime NY bereits überschritten — kein Warten auf Signal" }
                return@coroutineScope
            }
            logger.info { "MMS: warte auf PI-Signal bis $endTime NY (noch $remaining)" }
            // Timing out at the NY end time cancels the signal loop, including a trade exit in
            // progress; a null result means the window closed, not an error.
            val result = withTimeoutOrNull(remaining) {
                signalLoop { pi ->
                    if (!inProgress && maxSignals != null && signalsFired >= maxSignals) {
                        return@signalLoop
                    }
                    if (inProgress) return@signalLoop
                    if (!onSignal(
                            pi,
                            place = { placeMmsTrade(transmit, right, direction, tpShort, slShort, quantity, desks, account, it) },
                            armedThreshold = targetPriceLong.takeIf { direction == Direction.LONG },
                            maxDeviation = maxDeviationLong.takeIf { direction == Direction.LONG },
                        )
                    ) {
                        return@signalLoop
                    }

                    // Set before any suspension point so that signals arriving while options load
                    // or the exit runs are dropped rather than opening a second trade.
                    inProgress = true
                    // Counted as soon as a signal is accepted, so a signal whose option chain
                    // fails to load or finds no matching trade still uses up one of maxSignals.
                    signalsFired += 1
                    try {
                        val options = loadOptions(connections.market(market))
                            ?: return@signalLoop
                        val trade = findTargetTrade(
                            options,
                            targetPrice = targetPriceShort,
                            maxDeviation = maxDeviationShort,
                            informed = { msg -> _state.update { s -> s.copy(message = msg) } },
                        )
                        // A missing trade only marks the status as Error; the loop continues, so a
                        // later signal can still run and override it.
                        if (trade == null) {
                            _state.update { it.copy(status = StrategyStatus.Error) }
                            logger.error {
                                "MMS: abgebrochen — keine $right-Option in der Kette passend zur Order"
                            }
                        } else {
                            _state.update { it.copy(currentTrade = trade) }
                            val n = barCount(tpShort, slShort, period)
                            logger.info { "MMS: Trade ${trade.selected.strike}$right gefunden — warte $n Balken" }
                            // Start and end times are ordered the same way, so a reversed window
                            // still gives a valid range.
                            val barsTime = minOf(startTime, endTime)..maxOf(startTime, endTime)
                            // cachedOptions is non-null here because loadOptions returned a list
                            // just above, which also filled the cache.
                            val exit = exitTrade(connections, tpShort, slShort, market, cachedOptions!!, period, barsTime)
                            if (exit) {
                                logger.info { "MMS: Take-Profit erreicht" }
                            }
                        }
                    } finally {
                        // Cleared in finally so an early return from loading or a thrown exit
                        // still lets the next signal through.
                        inProgress = false
                    }
                }
            }

            if (result == null) {
                logger.info { "MMS: Endzeit $endTime NY erreicht — kein handelbares Signal" }
            }
        } catch (e: MarketDataNotAvailableException) {
            logger.error { "MMS: abgebrochen — Marktdaten nicht verfügbar: ${e.message}" }
            _state.update { it.copy(status = StrategyStatus.Error, message = e.toStrategyMessage("SPX")) }
        } catch (e: UnsupportedOrderException) {
            logger.error { "MMS: abgebrochen — Order vom Broker nicht unterstützt: ${e.message}" }
            _state.update { it.copy(status = StrategyStatus.Error, message = e.toStrategyMessage()) }
        } catch (e: CancellationException) {
            logger.info { "MMS: Lauf abgebrochen (${e.message})" }
            _state.update { it.copy(status = StrategyStatus.Error, message = MmsMessage.CancelledByUser) }
            throw e
        } catch (e: Exception) {
            logger.error(e) { "MMS: Lauf mit Fehler abgebrochen" }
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
        const val STRATEGY_NAME: String = "MMS"
        const val STRATEGY_IDENT: String = "MMS"

        private const val TRADE_NAME: String = "MMS"

        const val MAX_QUANTITY_TIER_S: Int = 2
        const val MAX_QUANTITY_TIER_M: Int = 5
        const val MAX_QUANTITY_TIER_L: Int = 12

        private val logger = KotlinLogging.logger {}

        /**
         * Prüft eine geplante MMS-Stückzahl gegen den Argon-Lizenz-Deckel (null = unbegrenzt).
         */
        fun quantityLimitViolation(size: Int, maxQuantity: Int?): StrategyMessage.QuantityLimitExceeded? =
            when {
                // A null limit means unlimited; a size equal to the limit is allowed, e.g. 5 with
                // limit 5 passes and 6 fails.
                maxQuantity == null -> null
                size > maxQuantity -> StrategyMessage.QuantityLimitExceeded(maxQuantity)
                else -> null
            }
    }
}
