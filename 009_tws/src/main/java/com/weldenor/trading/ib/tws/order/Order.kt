package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.api.response.OrderStatusResponse
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import com.weldenor.trading.ib.tws.order.condition.OrderCondition
import kotlin.math.abs

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedPlaceOrderRequest

/**
 * Represents a trading order for a financial instrument.
 *
 * @property accountId The account identifier, optional.
 * @property legs A list of contract lots that detail the order legs.
 * @property exchange The exchange to send order to on top of default.
 * @property quantity The quantity of the financial instrument to trade.
 * @property orderType The type of the order as defined by the OrderType class.
 * @property tif The time in force of the order, default is DAY.
 * @property outsideRth Indicates if the order can be executed outside regular trading hours.
 * @property algoStrategy The algorithmic strategy to use for the order, if any.
 * @property orderRef An optional reference string for the order.
 * @property orderId An optional identifier for the order in TWS
 * @property conditions An optional list of order conditions
 */
data class Order(
    val accountId: String? = null,
    val legs: List<ContractLot>,
    val exchange: String? = null,
    val quantity: XBigNum,
    val orderType: OrderType,
    val tif: TimeInForce = TimeInForce.DAY,
    val outsideRth: Boolean = false,
    val algoStrategy: AlgoStrategy? = null,
    val orderRef: String? = null,
    val orderId: Int? = null,
    val conditions: List<OrderCondition> = listOf(),
) {
    /**
     * Secondary constructor for a simple order.
     */
    constructor(
        accountId: String? = null,
        contract: Contract,
        exchange: String? = null,
        quantity: XBigNum,
        orderType: OrderType,
        tif: TimeInForce = TimeInForce.DAY,
        outsideRth: Boolean = false,
        algoStrategy: AlgoStrategy? = null,
        orderRef: String? = null,
        orderId: Int? = null,
        conditions: List<OrderCondition> = listOf()
    ) : this(
        accountId = accountId,
        legs = listOf(ContractLot(contract, XBigNum.ONE)),
        exchange = exchange,
        quantity = quantity,
        orderType = orderType,
        tif = tif,
        outsideRth = outsideRth,
        algoStrategy = algoStrategy,
        orderRef = orderRef,
        orderId = orderId,
        conditions = conditions
    )

    init {
        // The reference is limited to 32 characters. Bracket children append "-TP" or "-SL", so
        // their copies fail this check if the parent is longer than 29.
        require(orderRef == null || orderRef.length <= 32) {
            "orderRef must be null or <= 32 chars"
        }
        // Every order needs at least one leg; the single-contract constructor supplies one with
        // ratio 1.
        require(legs.isNotEmpty()) { "legs must not be empty" }
    }

    /**
     * Checks the order on the given connection.
     *
     * @param conPosition The Tws connection to use.
     */
    suspend fun check(conPosition: TwsConnection) {
        conPosition.executeCommand(CheckCommand(conPosition, this))
    }

    /**
     * Places the order.
     *
     * @param tws The connection used for placing the order.
     * @param transmit Flag indicating whether the order should be transmitted. Defaults to false.
     * @return An instance of Order with the server-assigned order ID.
     */
    suspend fun placeOrder(tws: TwsConnection, transmit: Boolean = false): Order {
        // Placing always takes a fresh id, so an order that already has one has to go through
        // replaceOrder instead.
        require(orderId == null) { "orderId must be null to place a new order" }
        // The id comes from the connection's counter and is consumed even if placing then fails.
        // The connection state must already exist or this throws.
        val orderId = tws.state!!.getAndIncrementNextValidId()
        placeOrderInternal(conPosition = tws, transmit = transmit, orderId = orderId)
        // The receiver is immutable; the caller has to keep the returned copy to be able to
        // replace or query the order later.
        return copy(orderId = orderId)
    }

    /**
     * Replaces the existing order with the new order.
     *
     * @param tws The connection used for replacing the order.
     * @param transmit Flag indicating whether the order should be transmitted. Defaults to false.
     */
    suspend fun replaceOrder(tws: TwsConnection, transmit: Boolean = false) {
        // Replacing re-sends under the existing id, so only orders that were placed or read back
        // with an id qualify.
        require(orderId != null) { "orderId must not be null to replace an order" }
        placeOrderInternal(conPosition = tws, transmit = transmit, orderId = orderId)
    }

    /**
     * Places the order internally.
     *
     * @param conPosition The connection position used for placing the order.
     * @param transmit Flag indicating whether the order should be transmitted. Defaults to false.
     * @param whatIf Flag indicating whether it is a what-if order. Defaults to false.
     * @param parentId The parent order ID, if applicable. Defaults to 0.
     * @param ocaGroup The OCA group name, if applicable.
     * @param ocaType The OCA type. Defaults to 0.
     */
    suspend fun placeOrderInternal(
        conPosition: TwsConnection,
        transmit: Boolean = false,
        whatIf: Boolean = false,
        parentId: Int = 0,
        ocaGroup: String? = null,
        ocaType: Int = 0,
        orderId: Int
    ) {
        // A what-if request is only evaluated when it is transmitted, so whatIf without transmit
        // is rejected up front.
        require(!whatIf || transmit) { "What-If order should have transmit flag set to TRUE." }
        // This cast throws unless the registered contract manager is the TWS implementation.
        val contractManager = ContractManager.impl as TwsContractManager
        // One leg goes out as a plain contract order, more than one as a BAG combo with combo
        // legs.
        if (legs.size == 1) {
            // perform a simple order
            val singleLeg = legs.first()
            // Net size of a single leg is the leg ratio times the order quantity, sent unsigned;
            // e.g. ratio 1 and quantity -3 gives totalQuantity 3.
            val totalQuantity = (singleLeg.quantity * this.quantity).abs()
            // The side comes from the sign: exactly one negative factor means SELL, two negatives
            // or none mean BUY. So a leg of -1 with quantity -2 buys 2.
            val action = if ((singleLeg.quantity < XBigNum.ZERO) xor (this.quantity < XBigNum.ZERO)) {
                OrderAction.SELL.ibValue
            } else {
                OrderAction.BUY.ibValue
            }

            conPosition.placeOrder(
                orderId = orderId
                , action = action
                , totalQuantity = totalQuantity
                , contract = contractManager.fetchContractDetails(singleLeg.contract).let {
                    // An explicit exchange overrides only the exchange of the fetched contract
                    // details; everything else stays as fetched.
                    if (this.exchange == null)
                        it
                    else
                        it.copy(exchange = this.exchange)
                }
                , orderType = orderType.ibValue
                , lmtPrice = orderType.ibLmtValue
                , auxPrice = orderType.ibStopValue
                , tif = tif.ibValue
                , goodTillDate = tif.ibGoodTillDate
                , outsideRth = outsideRth
                , whatIf = whatIf
                , algoStrategy = algoStrategy?.ibValue
                , algoParams = algoStrategy?.ibParams ?: listOf()
                , ocaGroup = ocaGroup
                , ocaType = ocaType
                , account = accountId
                , orderRef = orderRef
                , transmit = transmit
                , parentId = parentId
                , conditions = conditions.map { it.createTwsCondition() }
            )
        } else {
            // Every leg is reduced to its underlying: stocks and indexes are their own underlying,
            // options point to theirs. Any other contract type throws.
            val underlyings = legs.map {
                when (val contract = it.contract) {
                    is Stock, is Index -> contract as Underlying
                    is Option -> contract.underlying
                    else -> throw IllegalArgumentException("Unsupported contract type: ${contract::class.simpleName}")
                }
            }.distinct()
            // A combo is built on a single underlying, so legs from different underlyings, checked
            // after removing duplicates, are rejected.
            require(underlyings.size == 1) { "All legs must point to the same underlying." }
            val underlying = underlyings.first()
            val comboLegs = legs.map {
                contractManager.fetchContractDetails(it.contract).let { contract ->
                    val conId = contract.conId
                    // Each combo leg carries its own side from the leg ratio's sign, independent
                    // of the order quantity's sign, which is applied by the order-level action.
                    val action = when (it.quantity < XBigNum.ZERO) {
                        true -> "SELL"
                        false -> "BUY"
                    }
                    // Combo ratios are whole numbers, so a fractional leg is rejected before the
                    // conversion to Int below would silently truncate it.
                    require(it.quantity.fractionalPart() == XBigNum.ZERO) {
                        "Fractional quantity not allowed for combo legs."
                    }
                    // The ratio is sent as an unsigned integer, since the sign is already carried
                    // by the leg action; e.g. a leg of -2 becomes SELL with ratio 2.
                    val abs = abs(it.quantity.toInt())
                    GeneratedPlaceOrderRequest.DataComboLegs(conId, abs, action, "SMART", null, null, null, null)
                }
            }
            // Only the order-level sign picks the side of a combo; a zero quantity falls through
            // to SELL, because BUY needs a strictly positive value.
            val action = if (quantity > XBigNum.ZERO) OrderAction.BUY.ibValue else OrderAction.SELL.ibValue
            // The combo contract starts from the underlying's details and is turned into a BAG on
            // SMART with trading class COMB, in the underlying's currency.
            val contract =
                contractManager.fetchContractDetails(underlying).withSecType("BAG").withExchange("SMART")
                    .withTradingClass("COMB").withCurrency(underlying.currency)

            conPosition.placeOrder(
                orderId = orderId
                , action = action
                , totalQuantity = quantity.abs()
                , contract = contract
                , orderType = orderType.ibValue
                , lmtPrice = orderType.ibLmtValue
                , auxPrice = orderType.ibStopValue
                , tif = tif.ibValue
                , goodTillDate = tif.ibGoodTillDate
                , outsideRth = outsideRth
                , whatIf = whatIf
                , algoStrategy = algoStrategy?.ibValue
                , algoParams = algoStrategy?.ibParams ?: listOf()
                , ocaGroup = ocaGroup
                , ocaType = ocaType
                , account = accountId
                , orderRef = orderRef
                , transmit = transmit
                , parentId = parentId
                , conditions = conditions.map { it.createTwsCondition() }
                , comboLegs = comboLegs
            )
        }
    }

    /**
     * Place a bracket group including this order with entry orders to take profit and stop loss
     * @property con The service to send command to.
     * @property takeProfitLimitPrice The limit price.
     * @property takeProfitTif The time in force, default is GTC.
     * @property takeProfitOutsideRth Out side RTH, default is true.
     * @property stopLossPrice The stop loss price.
     * @property stopLossTif The time in force, default is GTC.
     * @property stopLossOutsideRth Out side RTH, default is false.
     * @property transmit Should this take effect upon execution?
     * */
    suspend fun placeBracket(
        con: TwsConnection,
        takeProfitLimitPrice: XBigNum,
        takeProfitTif: TimeInForce = TimeInForce.GTC,
        takeProfitOutsideRth: Boolean = true,
        stopLossPrice: XBigNum,
        stopLossTif: TimeInForce = TimeInForce.GTC,
        stopLossOutsideRth: Boolean = false,
        transmit: Boolean = true,
    ): OcaGroup {
        // Both exits reverse the entry by negating the quantity, and drop any algo strategy so the
        // plain limit or stop applies.
        val profit = this.copy(
            quantity = -this.quantity,
            orderType = OrderType.Limit(takeProfitLimitPrice),
            tif = takeProfitTif,
            outsideRth = takeProfitOutsideRth,
            algoStrategy = null,
            orderRef = if (orderRef == null) null else "${orderRef}-TP"
        )
        // Same reversal as take profit, but as a stop at stopLossPrice with its own time in force
        // and RTH flag.
        val stop = this.copy(
            quantity = -this.quantity,
            orderType = OrderType.Stop(stopLossPrice),
            tif = stopLossTif,
            outsideRth = stopLossOutsideRth,
            algoStrategy = null,
            orderRef = if (orderRef == null) null else "${orderRef}-SL"
        )
        // Take profit and stop loss share one OCA group, so a fill on one cancels the other.
        val ocaGroup = OcaGroup(
            order = this,
            takeProfit = listOf(
                profit,
                stop
            )
        )
        return ocaGroup.place(
            con = con,
            transmit = transmit
        )
    }

    /**
     * Fetches the status of the order.
     *
     * @return The status of the order, or null if not found.
     */
    suspend fun fetchStatus(): OrderStatusResponse? {
        val manager = ContractManager.impl as TwsContractManager
        return manager.useConnection(TwsPurpose.CONTRACTS) { conPosition ->
            conPosition.openOrders()
            // Orders are matched by orderId; an order without an id matches only open orders whose
            // id is also null, which yields null if none.
            conPosition.allOpenOrders().find { it.openOrder.orderId == this.orderId }?.orderStatus
        }
    }

    /**
     * Executes the order.
     *
     * @param conPosition The connection position used for executing the order.
     */
    suspend fun execute(conPosition: TwsConnection): OrderFillSummary {
        ExecuteCommand(this, conPosition).run {
            conPosition.executeCommand(this)
        }
        TODO()
    }

    companion object {
        /**
         * Converts an OpenOrderResponse to an Order instance.
         *
         * @param openOrderResponse The data used for conversion.
         * @return An instance of Order.
         * @throws IllegalArgumentException If a combo leg ratio is not greater than zero.
         */
        suspend fun fromIb(openOrderResponse: OpenOrderResponse): Order {
            val manager = ContractManager.impl as TwsContractManager
            val contractResponse = openOrderResponse.contract
            // Anything that is not a BAG is read back as a single contract with ratio 1, signed by
            // the order action.
            if (contractResponse.secType != "BAG") {
                return when (val action = OrderAction.fromIb(openOrderResponse.action!!)) {
                    // Fields needed to rebuild the order are asserted non-null, so a response
                    // missing them throws NullPointerException.
                    OrderAction.BUY -> openOrderResponse.totalQuantity!!
                    OrderAction.SELL -> -openOrderResponse.totalQuantity!!
                }.let { quantity ->
                    Order(
                        contract = manager.getContractByConId(contractResponse.conId!!) as Contract,
                        quantity = quantity,
                        orderType = OrderType.fromIb(
                            openOrderResponse.orderType!!, openOrderResponse.lmtPrice, openOrderResponse.auxPrice
                        ),
                        tif = TimeInForce.fromIb(openOrderResponse.tif!!, openOrderResponse.goodTillDate),
                        outsideRth = openOrderResponse.outsideRth!!,
                        algoStrategy = AlgoStrategy.fromIb(openOrderResponse.algoParams),
                        orderRef = openOrderResponse.orderRef,
                        orderId = openOrderResponse.orderId
                    )
                }
            } else {
                return Order(
                    legs = openOrderResponse.comboLegs.comboLegs.map {
                        // The broker returns combo ratios unsigned with a per-leg action; this
                        // rebuilds the signed leg ratios used by placeOrderInternal, e.g. SELL
                        // ratio 2 becomes -2.
                        OrderAction.fromIb(it.action!!).let { action ->
                            it.ratio!!.toXBigNum().also { quantity ->
                                require(quantity > XBigNum.ZERO) { "quantity must be greater than zero" }
                            }.let { quantity ->
                                ContractLot(
                                    contract = manager.getContractByConId(it.conId!!) as Contract,
                                    quantity = when (action) {
                                        OrderAction.BUY -> quantity
                                        OrderAction.SELL -> -quantity
                                    }
                                )
                            }
                        }
                    },
                    quantity = when (val action = OrderAction.fromIb(openOrderResponse.action!!)) {
                        OrderAction.BUY -> openOrderResponse.totalQuantity!!
                        OrderAction.SELL -> -openOrderResponse.totalQuantity!!
                    },
                    orderType = OrderType.fromIb(
                        openOrderResponse.orderType!!, openOrderResponse.lmtPrice, openOrderResponse.auxPrice
                    ),
                    tif = TimeInForce.fromIb(openOrderResponse.tif!!, openOrderResponse.goodTillDate),
                    outsideRth = openOrderResponse.outsideRth!!,
                    algoStrategy = AlgoStrategy.fromIb(openOrderResponse.algoParams),
                    orderRef = openOrderResponse.orderRef,
                    orderId = openOrderResponse.orderId
                )
            }
        }
    }
}
