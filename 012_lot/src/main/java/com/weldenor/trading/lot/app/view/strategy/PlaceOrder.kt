/*
 * Places a same-day put spread on the pane's underlying. It reads the spot price, searches today's
 * puts (New York date) and fetches price and greeks for every option concurrently. It then picks a
 * short put by delta and adds a long put 5 strike points below it. The spread's mid price, rounded
 * to the combo increment, becomes a limit order sent over a TWS order connection. Each step writes
 * its progress to the pane's button column through fx, and the finally block always clears the
 * running flag.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import com.weldenor.trading.ib.tws.order.ContractLot
import com.weldenor.trading.ib.tws.order.Order
import com.weldenor.trading.ib.tws.order.OrderType
import com.weldenor.trading.lot.util.coroutine.fx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlin.math.abs

internal suspend fun CoroutineScope.placeOrder(
    pane: ZeroDTEDaily1415Pane,
    size: Int,
    accountId: String,
    transmit: Boolean,
) {
    // Reset the status fields first, so a result from an earlier run is not shown while this one
    // is working.
    descriptionFct(pane, "")
    errorFct(pane, -1)
    successFct(pane, false)
    try {
        val orderRef = "LOT_ODTE_1415"
        // Because require is inline, the lambda's return leaves placeOrder before any exception is
        // thrown. A size of 0 or 1001 therefore only sets error 0, and the finally block still
        // runs.
        require(size in 1..1000) { descriptionFct(pane, "Ungültige Anzahl: $size"); errorFct(pane, 0); return }

        descriptionFct(pane, "Lade Preis des Underlyings...")
        val underlying = pane.underlyingProperty.value
        val tradingClass = pane.tradingClassProperty.value
        // Expiry is today's date, so only options that expire today are searched.
        val expiry = today(newYorkTimezone)
        val deltaRange = -0.4..-0.3

        // If underlying is null, the !! throws. The catch block then reports the failure and
        // rethrows.
        val underlyingPrice = underlying!!.getPrice()?.price ?: run {
            descriptionFct(pane, "Kein Spotpreis für ${underlying.symbol} gefunden")
            errorFct(pane, 0)
            return
        }

        descriptionFct(pane, "Lade Optionskette...")
        val allOptions = underlying!!.searchOptions(
            expiry = expiry,
            underlyingPrice = underlyingPrice,
            right = Right.PUT,
            tradingClass = tradingClass,
        ).sortedByDescending { it.strike }

        descriptionFct(pane, "Lade OTM Optionspreise und Griechen")
        // Each option is loaded in its own async. Options with no price or greeks are dropped, and
        // a failure in any one of them makes awaitAll throw.
        val priceWithGreeks = allOptions.map { option ->
            async {
                option.getPriceWithGreeks()?.let { option to it }
            }
        }.awaitAll().filterNotNull()

        // Short put: the option whose delta lies closest to the middle of the delta range
        val shortPut = priceWithGreeks
            .filter { (_, greeks) -> greeks.deltaAsDouble?.let { it in deltaRange } ?: false }
            .minByOrNull { (_, greeks) ->
                abs(greeks.delta!!.toDouble() - (deltaRange.start + deltaRange.endInclusive) / 2)
            }
            ?.first

        // For example, puts with deltas -0.32 and -0.37 are 0.03 and 0.02 away from the midpoint
        // -0.35, so -0.37 is chosen. If no delta falls in the range, the method stops here.
        if (shortPut == null) {
            descriptionFct(pane, "Keine passende Option im Bereich Delta $deltaRange gefunden")
            return
        }

        // Long put: same option with a strike 5 points lower
        val longPut = shortPut.copy(strike = (shortPut.strike - 5.toXBigNum()))

        descriptionFct(pane, "Platziere Order...")

        descriptionFct(pane, "Lade Preis für Spread ${shortPut.symbol} / ${longPut.symbol}...")
        // The combo shorts one shortPut and buys one longPut. Its bid/ask mid price becomes the
        // unit limit price.
        val icPriceUnitary = Combo(
            listOf(
                -1 to shortPut,
                1 to longPut,
            )
        ).getBidAskPrice().midPrice()?.price ?: run {
            descriptionFct(pane, "Kein MidPreis für Combo gefunden")
            errorFct(pane, 0)
            return
        }

        val priceIncrement = PriceIncrement.COMBO

        descriptionFct(pane, "Platziere Order...")

        // Each leg has ratio 1, and size sets the number of spreads.
        val icContractLot = Order(
            accountId = accountId,
            contractLotList = listOf(
                ContractLot(shortPut, (-1).toXBigNum()),
                ContractLot(longPut, 1.toXBigNum()),
            ),
            exchangeCode = "CBOE",
            volume = size.toXBigNum(),
            orderType = OrderType.Limit(price = priceIncrement.round(icPriceUnitary)),
            orderRef = orderRef,
        )

        // If impl is not a TwsContractManager, the cast throws, and the catch block reports it.
        val contractManager = ContractManager.impl as TwsContractManager
        contractManager.useConnection(TwsPurpose.ORDER_POSITIONS) {
            placeOrder(icContractLot, transmit)
        }

        // When transmit is false, the order waits in TWS for manual confirmation.
        if (!transmit)
            descriptionFct(pane, "Order erfolgreich an TWS übertragen. Bitte manuell bestätigen.")
        else
            descriptionFct(pane, "Order erfolgreich an TWS übertragen.")

        successFct(pane, true)
    } catch (e: Exception) {
        descriptionFct(pane, "Fehler bei der Ausführung")
        errorFct(pane, 0)
        // The exception is rethrown after the status update, so the caller still sees the failure.
        throw e
    } finally {
        finishFct(pane)
    }
}

/**
 * These helpers wrap each property write of the button column in fx.
 */
private suspend fun descriptionFct(pane: ZeroDTEDaily1415Pane, value: String) = fx { pane.buttonColumn.descriptionProperty.value = value }
private suspend fun errorFct(pane: ZeroDTEDaily1415Pane, value: Int) = fx { pane.buttonColumn.errorProperty.value = value }
private suspend fun successFct(pane: ZeroDTEDaily1415Pane, value: Boolean) = fx { pane.buttonColumn.lastActionSuccessProperty.value = value }
private suspend fun finishFct(pane: ZeroDTEDaily1415Pane) = fx { pane.buttonColumn.isRunningProperty.value = false }
