/*
 * Turns an Order into a TWS place-order command and sends it. A one-leg order is placed on that
 * leg's resolved contract, and its side comes from the signs of the order and leg quantities. A
 * multi-leg order becomes a BAG contract built on the first leg's underlying, with one combo leg
 * per order leg. Both paths resolve contracts through the manager's contract manager before
 * sending, and the command goes through the transport when one is given.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.TwsTransport
import com.weldenor.trading.ib.tws.api.command.PlaceOrderCommand
import com.weldenor.trading.ib.tws.order.condition.toTwsCondition
import kotlin.math.abs

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedPlaceOrderRequest

/**
 * Builds a place-order command from an [Order] and sends it through [transport] if non-null,
 * otherwise through this connection. Handles single-leg and multi-leg bag orders.
 */
internal suspend fun TwsConnection.sendOrderToTws(
  manager: TwsOrderManager,
  order: Order,
  orderId: Int,
  ocaGroup: String?,
  accountId: String?,
  transmit: Boolean,
  parentId: Int,
  outsideRth: Boolean,
  ocaType: Int,
  whatIf: Boolean,
  transport: TwsTransport?,
) {
  val legs = order.legs
  val qty = order.quantity
  val ot = order.orderType
  val tif = order.tif
  val exch = order.exchange
  val algoStrategy = order.algoStrategy
  val orderRef = order.orderRef
  val condList = order.conditions

  if (legs.size == 1) {
    val leg = legs.first()
    // The side flips when exactly one of the two quantities is negative. A leg of -1 with order
    // quantity 2 gives SELL, while a leg of -1 with order quantity -2 gives BUY.
    val reversed = (leg.quantity < 0) != (qty < XBigNum.ZERO)
    val action = if (reversed) OrderAction.SELL.ibValue else OrderAction.BUY.ibValue
    // The size is the unsigned product, so an order quantity of 3 on a leg of -2 sends 6.
    val totalQty = (qty * leg.quantity).abs()
    val contract = manager.contractManager.fetchContractDetails(leg.contract)
    // An exchange set on the order overrides the exchange returned by the contract lookup.
    val resolvedContract = if (exch != null) contract.copy(exchange = exch) else contract
    send(
      transport,
      this,
      placeOrderCommand(
        orderId = orderId,
        contract = resolvedContract,
        action = action,
        totalQuantity = totalQty,
        orderType = ot.ibValue,
        lmtPrice = ot.ibLmtValue,
        auxPrice = ot.ibStopValue,
        tif = tif.ibValue,
        ocaGroup = ocaGroup,
        account = accountId,
        orderRef = orderRef,
        transmit = transmit,
        parentId = parentId,
        outsideRth = outsideRth,
        ocaType = ocaType,
        goodTillDate = tif.ibGoodTillDate,
        algoStrategy = algoStrategy?.ibValue,
        algoParams = algoStrategy?.ibParams ?: emptyList(),
        whatIf = whatIf,
        conditions = condList.map { it.toTwsCondition() },
      ),
    )
    // The early return keeps one-leg orders out of the bag path below. An empty legs list falls
    // through, and legs.first() then throws.
    return
  }

  // Multi-leg: bag (combo) order
  val anchor: Contract = legs.first().contract
  // Only the first leg picks the underlying. An Option contributes its underlying, an Underlying
  // is used as is, and any other type is rejected.
  val underlying =
    when (anchor) {
      is Option -> anchor.underlying
      is Underlying -> anchor
      else ->
        throw IllegalArgumentException(
          "Unsupported contract type: ${anchor::class.simpleName}"
        )
    }

  val comboLegs =
    legs.map { leg ->
      val resolved = manager.contractManager.fetchContractDetails(leg.contract)
      // Each combo leg's side comes only from its own sign, and its ratio is the absolute value,
      // so a leg of -2 becomes SELL with ratio 2.
      val legAction = if (leg.quantity < 0) "SELL" else "BUY"
      GeneratedPlaceOrderRequest.DataComboLegs(
        conId = resolved.conId,
        ratio = abs(leg.quantity),
        action = legAction,
        exchange = "SMART",
        openClose = null,
        shortSaleSlot = null,
        designatedLocation = null,
        exemptCode = null,
      )
    }

  // The bag side depends only on the order quantity's sign, so a quantity of zero yields SELL.
  val orderAction = if (qty > XBigNum.ZERO) OrderAction.BUY.ibValue else OrderAction.SELL.ibValue

  // The bag starts from the underlying's fetched details, which are then relabelled as a
  // SMART-routed COMB bag in the underlying's currency.
  val bagContract =
    manager.contractManager
      .fetchContractDetails(underlying as Contract)
      .withSecType("BAG")
      .withExchange("SMART")
      .withTradingClass("COMB")
      .withCurrency(underlying.currency)

  send(
    transport,
    this,
    placeOrderCommand(
      orderId = orderId,
      contract = bagContract,
      action = orderAction,
      totalQuantity = qty.abs(),
      orderType = ot.ibValue,
      lmtPrice = ot.ibLmtValue,
      auxPrice = ot.ibStopValue,
      tif = tif.ibValue,
      ocaGroup = ocaGroup,
      account = accountId,
      orderRef = orderRef,
      transmit = transmit,
      parentId = parentId,
      outsideRth = outsideRth,
      ocaType = ocaType,
      goodTillDate = tif.ibGoodTillDate,
      comboLegs = comboLegs,
      algoStrategy = algoStrategy?.ibValue,
      algoParams = algoStrategy?.ibParams ?: emptyList(),
      whatIf = whatIf,
      conditions = condList.map { it.toTwsCondition() },
    ),
  )
}

private suspend fun send(
  transport: TwsTransport?,
  connection: TwsConnection,
  command: PlaceOrderCommand,
) {
  // A non-null transport takes precedence over the connection.
  if (transport != null) transport.execute(command) else connection.executeCommand(command)
}
