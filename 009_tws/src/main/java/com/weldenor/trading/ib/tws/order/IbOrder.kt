/*
 * Wraps a domain Order together with an account and an optional order id, turns it into TWS
 * place-order requests, and rebuilds it from open-order responses. placeOrderInternal is the
 * central path: it looks up contract details through the TwsContractManager held in
 * ContractManager.impl. It then sends either a single-contract order or a BAG combo order whose
 * legs all share one underlying. check runs that same path as a What-If order inside a TwsCommand
 * and waits for the matching reply, and replaceOrder resends under the stored orderId. fromIb in
 * the companion does the reverse, restoring signed quantities from the BUY/SELL actions.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderCondition
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.TimeInForce
import com.weldenor.trading.common.contract.TradingHours
import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.order.condition.toTwsCondition

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedPlaceOrderRequest

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

import kotlin.math.abs

/**
 * The IB implementation for an order ticket.
 */
data class IbOrder(
    val order: Order,
    val accountId: String? = null,
    val orderId: Int? = null) {

    /**
     * Each property reads through to the wrapped order on every access, so IbOrder keeps no second
     * copy of these values that could drift from order.
     */
    val legs get(): List<Leg> = order.legs
    val quantity get(): XBigNum = order.quantity
    val orderType get(): OrderType = order.orderType
    val tif get(): TimeInForce = order.tif
    val exchange get(): String? = order.exchange
    val tradingHours get(): TradingHours = order.tradingHours
    val algoStrategy get(): AlgoStrategy? = order.algoStrategy
    val orderRef get(): String? = order.orderRef
    val conditions get(): List<OrderCondition> = order.conditions


    /**
     * Both secondary constructors and fromIb go through the primary constructor, so a ticket with
     * an empty leg list fails here with IllegalArgumentException, whichever path built it.
     */
    init {
        require(legs.isNotEmpty()) { "legs must not be empty" }
    }

    // Secondary constructor for a single-contract order which carries an accountId as well
    constructor(
        accountId: String? = null,
        contract: Contract,
        exchange: String? = null,
        quantity: XBigNum,
        orderType: OrderType,
        tif: TimeInForce = TimeInForce.DAY,
        tradingHours: TradingHours = TradingHours.RTH,
        algoStrategy: AlgoStrategy? = null,
        orderRef: String? = null,
        orderId: Int? = null,
        conditions: List<OrderCondition> = emptyList()
        ) : this(order =  Order(contract = contract,
                quantity = quantity,
                orderType = orderType,
                tif = tif,
                exchange = exchange,
                tradingHours = tradingHours,
                algoStrategy = algoStrategy,
                orderRef = orderRef,
                conditions = conditions),
        accountId = accountId,
        orderId = orderId)



    // Secondary constructor for a multi-leg order which carries an accountId as well
    constructor(
        accountId: String? = null,
        legs: List<Leg>,
        exchange: String? = null,
        quantity: XBigNum,
        orderType: OrderType,
        tif: TimeInForce = TimeInForce.DAY,
        tradingHours: TradingHours = TradingHours.RTH,
        algoStrategy: AlgoStrategy? = null,
        orderRef: String? = null,
        orderId: Int? = null,
        conditions: List<OrderCondition> = emptyList()
    ) : this(
        order = Order(
            legs = legs,
            quantity = quantity,
            orderType = orderType,
            tif = tif,
            exchange = exchange,
            tradingHours = tradingHours,
            algoStrategy = algoStrategy,
            orderRef = orderRef,
            conditions = conditions
        ),
        accountId = accountId,
        orderId = orderId
    )


    /**
     * Sends this order as a What-If request and suspends until TWS answers for it. It returns
     * normally on a matching OpenOrderResponse and throws on a matching ErrorMessageResponse. The
     * ticket's own orderId field is not used here.
     */
    suspend fun check(conPosition: TwsConnection) {
        return conPosition.executeCommand(object : TwsCommand<Unit> {
            override suspend fun execute(
                streamToTws: TwsOutputStream,
                responseFlow: SharedFlow<Result<TwsResponse>>,
                state: TwsCommunicationState
            ) {
                // A fresh id is taken from the connection state, so a check never reuses this
                // ticket's orderId. checkNotNull throws IllegalStateException when the connection
                // has no state.
                val orderId = checkNotNull(conPosition.state).getAndIncrementNextValidId()
                // first keeps only responses whose requestId equals the fresh id, skipping all
                // other traffic on the shared flow, and suspends until such a response arrives.
                val response = responseFlow
                    // Placing the What-If order on subscription ensures its response can't be missed
                    .onSubscription {
                        // whatIf requires transmit to be true, otherwise placeOrderInternal
                        // rejects the call before sending.
                        this@IbOrder.placeOrderInternal(conPosition,
                            transmit = true,
                            whatIf = true,
                            orderId =  orderId)
                    }
                    .dewrapExceptionAndThrow()
                    .first {
                        when (it) {
                            is OpenOrderResponse -> it.requestId == orderId
                            is ErrorMessageResponse -> it.requestId == orderId
                            else -> false
                        }
                    }

                when (response) {
                    is ErrorMessageResponse -> {
                        // Error code 10318 becomes FractionalQuantityException; 10243 and every
                        // unlisted code become UnknownOrderException.
                        when (response.errorCode) {
                            10243 -> throw UnknownOrderException(response.errorMessage)
                            10318 -> throw FractionalQuantityException(response.errorMessage)
                            else -> throw UnknownOrderException(response.errorMessage)
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    // Places the order again under its existing orderId.
    suspend fun replaceOrder(tws: TwsConnection, transmit: Boolean = false) {
        // A ticket built without an id fails here before any contract lookup or request. transmit
        // defaults to false, so the resent order is not transmitted unless the caller asks for it.
        require(orderId != null) { "orderId must not be null to replace an order" }
        placeOrderInternal(tws, transmit = transmit, orderId = orderId)
    }

    /**
     * Builds and sends one place-order request under the given orderId. parentId, ocaGroup and
     * ocaType pass straight through to the request, with 0, null and 0 as defaults. A single leg
     * goes out as a plain contract order; two or more legs go out as one combo order.
     */
    @Suppress("CyclomaticComplexMethod")
    suspend fun placeOrderInternal(
        conPosition: TwsConnection,
        transmit: Boolean = false,
        whatIf: Boolean = false,
        parentId: Int = 0,
        ocaGroup: String? = null,
        ocaType: Int = 0,
        orderId: Int) {

        // A What-If request with transmit false is refused here, before any lookup or send.
        if (whatIf && !transmit) {
            throw IllegalArgumentException("What-If order should have transmit flag set to TRUE.")
        }

        // Contract details and con ids come from the global ContractManager.impl. If another
        // implementation is installed there, this cast throws ClassCastException.
        val contractManager = ContractManager.impl as TwsContractManager

        // RTH sends outsideRth as false and EXT sends it as true.
        val outsideRth = when (tradingHours) {
            TradingHours.RTH -> false
            TradingHours.RTH_PRE, TradingHours.RTH_POST -> TODO("TWS-API hochziehen")
            TradingHours.EXT -> true
        }

        if (legs.size == 1) {
            val leg = legs.first()
            val legQuantity = leg.quantity
            // The leg quantity scales the order quantity, and only the magnitude is sent. Example:
            // leg -2 and order 3 gives totalQuantity 6.
            val totalQuantity = quantity.times(legQuantity).abs()
            // The side flips when exactly one of the two quantities is negative. Leg -2 with order
            // 3 gives SELL; leg -2 with order -3 gives BUY.
            val action = ((legQuantity < 0) xor (quantity < XBigNum.ZERO)).let {
                if (it)
                    OrderAction.SELL.ibValue
                else
                    OrderAction.BUY.ibValue
            }
            // The contract sent is the detailed contract from the manager, not the leg's own
            // object.
            conPosition.placeOrder(
                orderId = orderId,
                contract = leg.contract
                    .let { contractManager.fetchContractDetails(it) }
                    .let {
                        // An exchange set on the order overrides the exchange from the contract
                        // details; otherwise that exchange is kept.
                        if (exchange != null)
                            it.copy(exchange = exchange)
                        else
                            it
                    },
                action = action,
                totalQuantity = totalQuantity,
                orderType = orderType.ibValue,
                lmtPrice = orderType.ibLmtValue,
                auxPrice = orderType.ibStopValue,
                tif = tif.ibValue,
                ocaGroup = ocaGroup,
                account = accountId,
                orderRef = orderRef,
                transmit = transmit,
                parentId = parentId,
                outsideRth = outsideRth,
                algoStrategy = algoStrategy?.ibValue,
                algoParams = algoStrategy?.ibParams ?: emptyList(),
                whatIf = whatIf,
                goodTillDate = tif.ibGoodTillDate,
                ocaType = ocaType,
                ibConditions = conditions.map { it.toTwsCondition() }
            )
        } else {
            // Each leg is reduced to its underlying: a Stock or Index is its own underlying, and
            // an Option yields its underlying. Any other contract type throws. distinct collapses
            // equal underlyings before the count check.
            val underlyings = legs.map { leg ->
                when (val contract = leg.contract) {
                    is Stock -> contract
                    is Index -> contract
                    is Option -> contract.underlying
                    else -> throw IllegalArgumentException("Unsupported contract type: ${leg.contract::class.simpleName}")
                }
            }.distinct()

            // Example: two options on the same stock reduce to one underlying and pass. Options on
            // two different stocks leave two entries and fail here.
            if (underlyings.size != 1) throw IllegalArgumentException("All legs must point to the same underlying.")
            val underlying = underlyings.first()

            // Each combo leg stores the magnitude of the leg quantity as its ratio and the sign as
            // its action, and is routed to SMART. A leg quantity of -1 becomes ratio 1 with SELL.
            val comboLegs = legs.map { leg ->
                GeneratedPlaceOrderRequest.DataComboLegs(
                    conId = contractManager.fetchContractDetails(leg.contract).conId,
                    ratio = abs(leg.quantity),
                    action = if (leg.quantity < 0) "SELL" else "BUY",
                    exchange = "SMART",
                    openClose = null,
                    shortSaleSlot = null,
                    designatedLocation = null,
                    exemptCode = null
                )
            }

            // The combo contract starts from the underlying's details and is re-typed as a BAG on
            // SMART with trading class COMB and the underlying's currency. The leg directions
            // travel in comboLegs, while the sign of the order quantity sets the top-level action
            // and totalQuantity carries its magnitude.
            conPosition.placeOrder(
                orderId = orderId,
                contract = contractManager.fetchContractDetails(underlying as Contract)
                    .withSecType("BAG")
                    .withExchange("SMART")
                    .withTradingClass("COMB")
                    .withCurrency(underlying.currency),
                action = if (quantity > XBigNum.ZERO) OrderAction.BUY.ibValue else OrderAction.SELL.ibValue,
                totalQuantity = quantity.abs(),
                orderType = orderType.ibValue,
                lmtPrice = orderType.ibLmtValue,
                auxPrice = orderType.ibStopValue,
                tif = tif.ibValue,
                account = accountId,
                orderRef = orderRef,
                ocaGroup = ocaGroup,
                transmit = transmit,
                parentId = parentId,
                outsideRth = outsideRth,
                comboLegs = comboLegs,
                goodTillDate = tif.ibGoodTillDate,
                algoStrategy = algoStrategy?.ibValue,
                algoParams = algoStrategy?.ibParams ?: emptyList(),
                whatIf = whatIf,
                ibConditions = conditions.map { it.toTwsCondition() },
                ocaType = ocaType
            )
        }
    }


    companion object {
        /**
         * Rebuilds a ticket from an open-order response, taking orderType, tif and algoStrategy
         * from the response fields. Missing required fields (outsideRth, action, totalQuantity,
         * orderType, tif and the combo-leg fields) throw NullPointerException through !!.
         */
        suspend fun fromIb(openOrderResponse: OpenOrderResponse): IbOrder {
            val contractManager = ContractManager.impl as TwsContractManager
            val contract = openOrderResponse.contract
            // A true outsideRth maps back to EXT and false to RTH.
            val outsideRth = openOrderResponse.outsideRth!!
            val tradingHours = if (outsideRth) TradingHours.EXT else TradingHours.RTH

            // BAG responses are rebuilt leg by leg from comboLegs. Any other security type is
            // treated as a single contract.
            if (contract.secType == "BAG") {
                val legs = openOrderResponse.comboLegs.comboLegs.map { leg ->
                    val action = OrderAction.fromIb(leg.action!!)
                    // The ratio must be positive, because the sign is restored from the leg
                    // action. A SELL leg with ratio 2 becomes quantity -2.
                    var quantity = leg.ratio!!
                    require(quantity > 0) {
                        "quantity must be greater than zero"
                    }
                    if (action == OrderAction.SELL)
                        quantity = -quantity
                    // Leg contracts are resolved by con id through the contract manager, not taken
                    // from the response.
                    val contract = contractManager.getContractByConId(leg.conId!!)
                    Leg(quantity, contract)
                }
                // The order-level sign comes from the top-level action: SELL with totalQuantity 3
                // yields quantity -3, mirroring how placeOrderInternal split the sign off.
                val action = OrderAction.fromIb(openOrderResponse.action!!)

                val quantity = when (action) {
                    OrderAction.BUY -> openOrderResponse.totalQuantity!!
                    OrderAction.SELL -> -(openOrderResponse.totalQuantity!!)
                }

                return IbOrder(
                    legs = legs,
                    quantity = quantity,
                    orderType = OrderType.fromIb(
                        openOrderResponse.orderType!!,
                        openOrderResponse.lmtPrice,
                        openOrderResponse.auxPrice
                    ),
                    tif = TimeInForce.fromIb(openOrderResponse.tif!!, openOrderResponse.goodTillDate),

                    tradingHours = tradingHours,
                    algoStrategy = AlgoStrategy.fromIb(openOrderResponse.algoParams),
                    orderRef = openOrderResponse.orderRef,
                    orderId = openOrderResponse.orderId
                )
            } else {
                // The single-contract branch uses the same action-to-sign rule. It resolves the
                // contract by the response contract's conId, which must not be null.
                val action = OrderAction.fromIb(openOrderResponse.action!!)
                val quantity = when (action) {
                    OrderAction.BUY -> openOrderResponse.totalQuantity!!
                    OrderAction.SELL -> -(openOrderResponse.totalQuantity!!)
                }

                return IbOrder(
                    contract = contractManager.getContractByConId(contract.conId!!),
                    quantity = quantity,
                    orderType = OrderType.fromIb(
                        openOrderResponse.orderType!!,
                        openOrderResponse.lmtPrice,
                        openOrderResponse.auxPrice
                    ),
                    tif = TimeInForce.fromIb(openOrderResponse.tif!!, openOrderResponse.goodTillDate),
                    tradingHours = tradingHours,
                    algoStrategy = AlgoStrategy.fromIb(openOrderResponse.algoParams),
                    orderRef = openOrderResponse.orderRef,
                    orderId = (openOrderResponse.orderId)
                )
            }
        }
    }
}
