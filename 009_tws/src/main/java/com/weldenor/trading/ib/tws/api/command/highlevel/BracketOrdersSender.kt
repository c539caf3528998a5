/*
 * Places a bracket order by sending up to three order requests over one TWS output stream: a
 * parent built from the command's main fields, then an optional take-profit child, then an
 * optional stop-loss child. Each order takes a fresh id from the shared communication state and
 * adds it to the caller's orderIds list. Both children point at the parent through parentId. The
 * transmit flags are set so that only the last request written can have transmit true, which holds
 * back the earlier ones until that last request goes out.
 */
package com.weldenor.trading.ib.tws.api.command.highlevel

import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.PlaceOrderRequest
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * The caller owns orderIds and keeps it after send returns; this class only appends to it, in the
 * order the requests are built.
 */
class BracketOrdersSender(
    private val state: TwsCommunicationState,
    private val orderIds: MutableList<Int>,
    private val command: PlaceBracketOrderCommand,
    private val streamToTws: TwsOutputStream
) {
    /**
     * Must run after state holds a valid next id. Every id taken is consumed, so a failed write
     * still uses up an id.
     */
    suspend fun send() {
        val orderId = state.getAndIncrementNextValidId()
        // The id is recorded before the request is written, so the list already holds it by the
        // time the request reaches the stream.
        orderIds.add(orderId)

        val orderRequest = PlaceOrderRequest(
            orderId = orderId,
            conId = command.contract?.conId,
            symbol = command.contract?.symbol,
            secType = command.contract?.secType,
            lastTradeDateOrContractMonth = command.contract?.lastTradeDateOrContractMonth,
            strike = command.contract?.strike,
            right = command.contract?.right,
            multiplier = command.contract?.multiplier,
            exchange = command.contract?.exchange,
            primaryExchange = command.contract?.primaryExchange,
            currency = command.contract?.currency,
            localSymbol = command.contract?.localSymbol,
            tradingClass = command.contract?.tradingClass,
            action = command.action,
            totalQuantity = command.totalQuantity,
            orderType = command.orderType,
            lmtPrice = command.lmtPrice,
            auxPrice = command.auxPrice,
            tif = command.tif,
            orderRef = command.orderRef,
            // The parent transmits on its own only when no child orders follow
            transmit = (
                command.tpOrderType == null && command.slOrderType == null && command.transmit
                ),
            outsideRth = command.outsideRth,
            comboLegs = command.comboLegs,
            smartComboRoutingParams = command.smartComboRoutingParams
        )
        RequestParser.writeRequest(streamToTws, orderRequest, state)

        // The children take ids in the order they are written. If the next valid id is 100, the
        // parent gets 100, take-profit 101 and stop-loss 102, and both children have parentId 100.
        // With no take-profit, stop-loss gets 101.
        if (command.tpOrderType != null) {
            val tpOrderId = state.getAndIncrementNextValidId()
            orderIds.add(tpOrderId)
            // The child uses the parent's contract and quantity with command.inverseAction of the
            // parent's action. Its transmit is true only when no stop-loss follows and tpTransmit
            // is set.
            val tpOrderRequest = PlaceOrderRequest(
                orderId = tpOrderId,
                conId = command.contract?.conId,
                symbol = command.contract?.symbol,
                secType = command.contract?.secType,
                lastTradeDateOrContractMonth = command.contract?.lastTradeDateOrContractMonth,
                strike = command.contract?.strike,
                right = command.contract?.right,
                multiplier = command.contract?.multiplier,
                exchange = command.contract?.exchange,
                primaryExchange = command.contract?.primaryExchange,
                currency = command.contract?.currency,
                localSymbol = command.contract?.localSymbol,
                tradingClass = command.contract?.tradingClass,
                action = command.inverseAction(command.action),
                totalQuantity = command.totalQuantity,
                orderType = command.tpOrderType,
                lmtPrice = command.tpLmtPrice,
                auxPrice = command.tpAuxPrice,
                tif = command.tpTif,
                orderRef = command.tpOrderRef,
                transmit = (command.slOrderType == null && command.tpTransmit),
                parentId = orderId,
                outsideRth = command.tpOutsideRth,
                comboLegs = command.comboLegs
            )
            RequestParser.writeRequest(streamToTws, tpOrderRequest, state)
        }
        // This runs after the take-profit branch, so the stop-loss is always the last request
        // written when present.
        if (command.slOrderType != null) {
            val slOrderId = state.getAndIncrementNextValidId()
            orderIds.add(slOrderId)
            // As the final order, the stop-loss takes slTransmit unchanged, and that flag decides
            // whether the whole bracket is sent.
            val slOrderRequest = PlaceOrderRequest(
                orderId = slOrderId,
                conId = command.contract?.conId,
                symbol = command.contract?.symbol,
                secType = command.contract?.secType,
                lastTradeDateOrContractMonth = command.contract?.lastTradeDateOrContractMonth,
                strike = command.contract?.strike,
                right = command.contract?.right,
                multiplier = command.contract?.multiplier,
                exchange = command.contract?.exchange,
                primaryExchange = command.contract?.primaryExchange,
                currency = command.contract?.currency,
                localSymbol = command.contract?.localSymbol,
                tradingClass = command.contract?.tradingClass,
                action = command.inverseAction(command.action),
                totalQuantity = command.totalQuantity,
                orderType = command.slOrderType,
                lmtPrice = command.slLmtPrice,
                auxPrice = command.slAuxPrice,
                tif = command.slTif,
                orderRef = command.slOrderRef,
                transmit = command.slTransmit,
                parentId = orderId,
                outsideRth = command.slOutsideRth,
                comboLegs = command.comboLegs
            )
            RequestParser.writeRequest(streamToTws, slOrderRequest, state)
        }
    }
}
