package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.Desk

/**
 * Baut [EgsDeskSnapshot] aus einem generischen [Desk]: Aktienpositionen und
 * offene Aktien-Orders, dazu die Lade- und Cancel-Logik.
 */
object EgsDeskSource {

    /**
     * Ein Abruf je Konto: Buchstand via [Desk.portfolio], offene Orders via
     * [Desk.orders]. Nur Aktienpositionen werden übernommen.
     */
    suspend fun load(desk: Desk): EgsDeskSnapshot {
        // The snapshot holds only positions and orders of this one account number.
        val account = desk.accountNumber

        // With no portfolio access the position list is empty; non-stock contracts are dropped
        // rather than failing the load.
        val ownPositions = desk.portfolio?.getPositions(account).orEmpty().mapNotNull { position ->
            when (val c = position.contract) {
                is Stock -> EgsTwsPosition(c.symbol, "${c.tickerSymbol}_STK_${c.currency}", position.size)
                else -> null
            }
        }

        // Without an order route the snapshot has no orders and no states, so every later cancel
        // call will fail.
        val trading = desk.orders ?: return EgsDeskSnapshot(ownPositions, emptyList(), emptyMap())
        val openSet = trading.fetchOpen(account).second

        // Nur aktive, nicht terminale Orders mit genau einem Aktien-Leg werden
        // übernommen; ihre Zustände je Broker-ID dienen später dem Storno.
        val openStates = mutableMapOf<String, OrderState.Active>()
        val ownOrders = openSet.orders.mapNotNull { order ->
            val state = openSet.getState(order)
            // Inactive or terminal orders are skipped, so a cancel only targets orders that can
            // still be cancelled.
            if (state !is OrderState.Active || state.isTerminal) return@mapNotNull null

            // Multi-leg orders are skipped because one stock symbol and one quantity cannot
            // describe them.
            val leg = order.legs.singleOrNull() ?: return@mapNotNull null
            val contract = leg.contract as? Stock ?: return@mapNotNull null
            // Order types other than Market and Limit still appear, with a null order type.
            val orderType = when (order.orderType) {
                is OrderType.Market -> EgsOrderType.MKT
                is OrderType.Limit -> EgsOrderType.LMT
                else -> null // andere Ordertypen ohne Zuordnung
            }
            // Keyed by broker ID, so the cancel function can find the state without reloading.
            openStates[state.brokerId] = state
            // Quantity is order quantity times leg ratio, e.g. 3 × 100 = 300 shares.
            EgsTwsOrder(
                orderId = state.brokerId,
                symbol = contract.symbol,
                assetKey = "${contract.tickerSymbol}_STK_${contract.currency}",
                size = order.quantity * leg.quantity,
                type = orderType,
                limitPrice = (order.orderType as? OrderType.Limit)?.limitPrice,
            )
        }
        return EgsDeskSnapshot(ownPositions, ownOrders, openStates)
    }

    /**
     * Liefert eine Storno-Funktion, die die Order per Broker-ID aus dem Snapshot
     * auflöst und über [Desk.orders] storniert.
     */
    fun cancelVia(desk: Desk, snapshot: EgsDeskSnapshot): suspend (String) -> Unit {
        // The lookup uses the snapshot taken at load time; orders placed after loading are unknown
        // here.
        return { brokerId ->
            val state = snapshot.openOrderStates[brokerId]
                ?: error("Unbekannte Order $brokerId — Vorschläge neu berechnen")
            val trading = desk.orders ?: error("Konto ohne Handelsweg")
            trading.cancel(state)
        }
    }
}
