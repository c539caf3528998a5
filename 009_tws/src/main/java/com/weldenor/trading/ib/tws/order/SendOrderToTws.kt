/*
 * Sends one Order to TWS through a TwsConnection, using one of two paths. A one-leg order is
 * placed against that leg's own contract details. A multi-leg order is placed as a combo contract
 * ("BAG") built from the shared underlying, with one combo leg per order leg. The constructor's
 * placement settings (order id, OCA group and type, account, transmit, parent id, whatIf) reach
 * placeOrder unchanged in both paths. Contract details come from manager.contractManager before
 * the order is placed.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderFeature
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.TradingHours
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.contract.UnsupportedOrderException
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.order.condition.toTwsCondition

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedPlaceOrderRequest

class SendOrderToTws(
    private val order: Order,
    private val manager: TwsOrderManager,
    private val orderId: Int,
    private val ocaGroup: String?,
    private val accountId: String?,
    private val transmit: Boolean,
    private val parentId: Int,
    private val ocaType: Int,
    private val whatIf: Boolean,
) {
    /**
     * The trading-hours check runs before any contract lookup, so an unsupported value throws
     * before anything is fetched or sent. In the multi-leg path, the contract-type and
     * same-underlying checks also run before the first fetch.
     */
    suspend operator fun invoke(con: TwsConnection) {
        val legs        = order.legs
        val quantity    = order.quantity
        val orderType   = order.orderType
        val tif         = order.tif
        val exchange    = order.exchange
        val tradingHours = order.tradingHours
        val algoStrategy = order.algoStrategy
        val orderRef    = order.orderRef
        val conditions  = order.conditions

        // Only RTH (0) and EXT (1) pass this check. The value is used only as outsideRth = (ext ==
        // 1). RTH_PRE and RTH_POST raise UnsupportedOrderException tagged with
        // OrderFeature.TRADING_HOURS.
        val ext = when (tradingHours) {
            TradingHours.RTH      -> 0
            TradingHours.EXT      -> 1
            TradingHours.RTH_PRE,
            TradingHours.RTH_POST -> throw UnsupportedOrderException(
                "TWS: Handelszeiten $tradingHours — nur RTH oder Pre+Post zusammen (EXT) möglich",
                OrderFeature.TRADING_HOURS
            )
        }

        // ── Single-Leg ────────────────────────────────────────────────────────
        if (legs.size == 1) {
            val leg           = legs.first()
            val legQty        = leg.quantity
            // The order quantity scales the leg quantity, and the sign moves into the action. For
            // example, order quantity -2 and leg quantity 3 give absQty 6 and a SELL action. Order
            // quantity -2 and leg quantity -3 give absQty 6 and a BUY action.
            val absQty        = (quantity * legQty).abs()
            // Sell when exactly one of leg quantity and order quantity is negative
            val actionIsSell  = (legQty < 0) xor (quantity < XBigNum.ZERO)
            val ibAction      = if (actionIsSell) OrderAction.SELL.ibValue else OrderAction.BUY.ibValue

            val contractDetailsResponse = manager.contractManager.fetchContractDetails(leg.contract)
            // The order's exchange, when set, replaces the exchange in the fetched details. When
            // it is null, the details keep their own exchange.
            val detailsWithExchange = if (exchange != null) contractDetailsResponse.copy(exchange = exchange) else contractDetailsResponse

            con.placeOrder(
                orderId               = orderId,
                contract              = detailsWithExchange,
                action                = ibAction,
                totalQuantity         = absQty,
                orderType             = orderType.ibValue,
                lmtPrice              = orderType.ibLmtValue,
                auxPrice              = orderType.ibStopValue,
                tif                   = tif.ibValue,
                goodTillDate          = tif.ibGoodTillDate,
                account               = accountId,
                ocaGroup              = ocaGroup,
                ocaType               = ocaType,
                orderRef              = orderRef,
                transmit              = transmit,
                parentId              = parentId,
                outsideRth            = ext == 1,
                conditions            = conditions.map { it.toTwsCondition() },
                algoStrategy          = algoStrategy?.ibValue,
                algoParams            = algoStrategy?.ibParams ?: emptyList(),
                whatIf                = whatIf,
            )
        }

        // ── Multi-Leg / Same Underlying → ComboLeg BAG ────────────────────────
        else {
            // A Stock or Index is its own underlying, and an Option contributes its underlying.
            // Any other contract type throws. distinct() then collapses equal underlyings, so legs
            // on the same stock reduce to one entry.
            val underlyings = legs.map { leg ->
                when (val c = leg.contract) {
                    is Stock,
                    is Index      -> c as Underlying
                    is Option     -> c.underlying
                    else ->
                        throw IllegalArgumentException("Unsupported contract type: ${c::class.simpleName}")
                }
            }.distinct()

            // A combo whose legs point to different underlyings fails here with
            // IllegalArgumentException, for example options on two different stocks.
            require(underlyings.size == 1) {
                "All legs must point to the same underlying."
            }
            val underlying = underlyings.first()

            // Each leg triggers its own details fetch. Together with the underlying's fetch below,
            // n legs cause n + 1 lookups. The ratio is the absolute leg quantity and the action
            // comes from its sign. Every leg is routed to "SMART".
            val ibComboLegs: List<GeneratedPlaceOrderRequest.DataComboLegs> = legs.map { leg ->
                val contractDetailsResponse = manager.contractManager.fetchContractDetails(leg.contract)
                val conId = contractDetailsResponse.conId
                val action = if (leg.quantity < 0) "SELL" else "BUY"
                GeneratedPlaceOrderRequest.DataComboLegs(
                    conId = conId, ratio = Math.abs(leg.quantity), action = action,
                    exchange = "SMART", openClose = null, shortSaleSlot = null,
                    designatedLocation = null, exemptCode = null
                )
            }

            // Leg directions already live in the combo legs, so the order action depends only on
            // the order quantity's sign. A quantity of zero falls to SELL. For example, quantity
            // -1 with legs +1/-1 gives a SELL of 1 combo whose legs are BUY 1 and SELL 1.
            val baseAction = (if (quantity > XBigNum.ZERO) OrderAction.BUY.ibValue else OrderAction.SELL.ibValue)
            val absQty = quantity.abs()
            
            // The combo contract starts from the underlying's details and overrides the security
            // type, exchange, trading class and currency. The order's exchange field is not
            // applied in this path.
            val underlyingDetailsResponse = manager.contractManager.fetchContractDetails(underlying as Contract)
            val bagContract = underlyingDetailsResponse
                .withSecType("BAG").withExchange("SMART").withTradingClass("COMB")
                .withCurrency(underlying.currency)

            // As in the single-leg call, the account is passed here.
            con.placeOrder(
                orderId               = orderId,
                contract              = bagContract,
                action                = baseAction,
                totalQuantity         = absQty,
                orderType             = orderType.ibValue,
                lmtPrice              = orderType.ibLmtValue,
                auxPrice              = orderType.ibStopValue,
                tif                   = tif.ibValue,
                goodTillDate          = tif.ibGoodTillDate,
                account               = accountId,
                ocaGroup              = ocaGroup,
                ocaType               = ocaType,
                orderRef              = orderRef,
                transmit              = transmit,
                parentId              = parentId,
                outsideRth            = ext == 1,
                conditions            = conditions.map { it.toTwsCondition() },
                comboLegs             = ibComboLegs,
                algoStrategy          = algoStrategy?.ibValue,
                algoParams            = algoStrategy?.ibParams ?: emptyList(),
                whatIf                = whatIf,
            )
        }
    }
}
