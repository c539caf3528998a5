/*
 * Builds a single place-order message for TWS from a large bundle of order settings plus an
 * optional contract, then writes it to the outgoing stream. Every order attribute is a constructor
 * parameter, with null or a default such as 0, false or an empty list standing for "not set". The
 * execute path has three steps: make sure an order id exists, copy every field positionally into a
 * PlaceOrderRequest (with the contract flattened into its separate fields), and hand that request
 * to RequestParser along with the shared communication state. The only mutable piece is orderId.
 * It can be supplied by the caller, filled by prepare, or filled lazily inside execute, and each
 * automatic fill draws from the counter in TwsCommunicationState.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.PlaceOrderRequest
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedPlaceOrderRequest

import kotlinx.coroutines.flow.SharedFlow

/**
 * Because this is a data class and orderId is a var in the primary constructor, orderId takes part
 * in equals, hashCode and copy. A command's hash therefore changes once prepare or execute assigns
 * the id, which matters if the instance sits in a hash-based collection. Also, copy() of a
 * prepared command carries the same id into the new instance. Nullable parameters are passed
 * through to the request as null rather than being replaced here. Non-null defaults, for example
 * exemptCode = -1 and parentId = 0, are always sent as given.
 */
data class PlaceOrderCommand(

    var orderId: Int? = null,

    val contract: IContract?,
    val secIdType: String? = null,
    val secId: String? = null,

    val action: String? = null,
    val totalQuantity: XBigNum? = null,

    val orderType: String? = null,
    val lmtPrice: XBigNum? = null,
    val auxPrice: XBigNum? = null,

    val tif: String? = null,
    val ocaGroup: String? = null,
    val account: String? = null,
    val openClose: String? = null,

    val origin: Int? = null,
    val orderRef: String? = null,

    val transmit: Boolean = false,
    val parentId: Int = 0,

    val blockOrder: Boolean = false,
    val sweepToFill: Boolean = false,
    val displaySize: Int = 0,
    val triggerMethod: Int = 0,
    val outsideRth: Boolean = false,
    val hidden: Boolean = false,

    val comboLegs: List<GeneratedPlaceOrderRequest.DataComboLegs> = listOf(),

    val orderComboLegPrices: List<GeneratedPlaceOrderRequest.DataOrderComboLegPrices> = listOf(),

    val smartComboRoutingParams: List<GeneratedPlaceOrderRequest.DataSmartComboRoutingParams> = listOf(),

    val skip1: String? = null,

    val discretionaryAmt: XBigNum? = null,
    val goodAfterTime: String? = null,
    val goodTillDate: String? = null,

    val faGroup: String? = null,
    val faMethod: String? = null,
    val faPercentage: String? = null,
    val ffaProfile: String? = null,

    val modelCode: String? = null,
    val shortSaleSlot: Int = 0,
    val designatedLocation: String? = null,
    val exemptCode: Int = -1,

    val ocaType: Int = 0,
    val rule80A: String? = null,

    val settlingFirm: String? = null,
    val allOrNone: Boolean = false,
    val minQty: Int? = null,
    val percentOffset: XBigNum? = null,
    val skip2: Boolean = false,
    val skip3: Boolean = false,
    val skip4: XBigNum? = null,
    val auctionStrategy: Int = 0,
    val startingPrice: XBigNum? = null,
    val stockRefPrice: XBigNum? = null,
    val delta: XBigNum? = null,
    val stockRangeLower: XBigNum? = null,
    val stockRangeUpper: XBigNum? = null,
    val overridePercentageConstraints: Boolean = false,
    val volatility: XBigNum? = null,
    val volatilityType: Int? = null,
    val deltaNeutralOrderType: String? = null,
    val deltaNeutralAuxPrice: XBigNum? = null,
    val deltaNeutralConId: Int? = null,
    val deltaNeutralSettlingFirm: String? = null,
    val deltaNeutralClearingAccount: String? = null,
    val deltaNeutralClearingIntent: String? = null,
    val deltaNeutralOpenClose: String? = null,
    val deltaNeutralShortSale: Boolean? = null,
    val deltaNeutralShortSaleSlot: Int? = null,
    val deltaNeutralDesignatedLocation: String? = null,
    val continuousUpdate: Int = 0,
    val referencePriceType: Int? = null,
    val trailStopPrice: XBigNum? = null,
    val trailingPercent: XBigNum? = null,

    val scaleInitLevelSize: Int? = null,
    val scaleSubsLevelSize: Int? = null,
    val scalePriceIncrement: XBigNum? = null,
    val scalePriceAdjustValue: XBigNum? = null,
    val scalePriceAdjustInterval: Int? = null,
    val scaleProfitOffset: XBigNum? = null,
    val scaleAutoReset: Boolean? = null,
    val scaleInitPosition: Int? = null,
    val scaleInitFillQty: Int? = null,
    val scaleRandomPercent: Boolean? = null,
    val scaleTable: String? = null,

    val activeStartTime: String? = null,
    val activeStopTime: String? = null,
    val hedgeType: String? = null,
    val hedgeParam: String? = null,
    val optOutSmartRouting: Boolean = false,
    val clearingAccount: String? = null,
    val clearingIntent: String? = null,

    val notHeld: Boolean = false,
    val deltaNeutralContract: Boolean = false,
    val deltaNeutralContractConId: Int? = null,
    val deltaNeutralContractDelta: XBigNum? = null,
    val deltaNeutralContractPrice: XBigNum? = null,
    val algoStrategy: String? = null,

    val algoParams: List<GeneratedPlaceOrderRequest.DataAlgoParams> = listOf(),

    val algoId: String? = null,
    val whatIf: Boolean = false,
    val orderMiscOptions: String? = null,
    val solicited: Boolean = false,
    val randomizeSize: Boolean = false,
    val randomizePrice: Boolean = false,

    val referenceContractId: Int? = null,
    val isPeggedChangeAmountDecrease: Boolean? = null,
    val peggedChangeAmount: XBigNum? = null,
    val referenceChangeAmount: XBigNum? = null,
    val referenceExchangeId: String? = null,

    val conditions: List<GeneratedPlaceOrderRequest.DataConditions> = listOf(),

    val conditionsIgnoreRth: Boolean? = null,
    val conditionsCancelOrder: Boolean? = null,

    val adjustedOrderType: String? = null,
    val triggerPrice: XBigNum? = null,
    val lmtPriceOffset: XBigNum? = null,
    val adjustedStopPrice: XBigNum? = null,
    val adjustedStopLimitPrice: XBigNum? = null,
    val adjustedTrailingAmount: XBigNum? = null,
    val adjustableTrailingUnit: Int = 0,

    val extOperator: String? = null,
    val softDollarTierName: String? = null,
    val softDollarTierValue: String? = null,

    val cashQty: XBigNum? = null,
    val mifid2DecisionMaker: String? = null,
    val mifid2DecisionAlgo: String? = null,
    val mifid2ExecutionTrader: String? = null,
    val mifid2ExecutionAlgo: String? = null,
    val dontUseAutoPriceForHedge: Boolean = false,
    val isOmsContainer: Boolean = false,
    val discretionaryUpToLimitPrice: Boolean = false,
    val usePriceMgmtAlgo: String? = null,

    val duration: Int? = null,
    val postToAts: Int? = null,
    val autoCancelParent: Boolean = false,
    val advancedErrorOverride: String? = null,
    val manualOrderTime: String? = null,

    val minTradeQty: String? = null,
    val minCompeteSize: String? = null,
    val competeAgainstBestOffset: String? = null,

    val midOffsetAtWhole: String? = null,
    val midOffsetAtHalf: String? = null,

    val customerAccount: String? = null

): TwsCommand<Unit> {


    // Reserves the next valid order id from the communication state.
    fun prepare(state: TwsCommunicationState) {
        // Overwrites whatever id is already present, so calling prepare twice on one command
        // throws away the first id drawn from the shared counter. Calling prepare before execute
        // lets a caller know the id in advance, for example to use it as the parentId of child
        // orders built afterwards.
        orderId = state.getAndIncrementNextValidId()
    }
    // Only streamToTws and state are used. The response flow is accepted to satisfy TwsCommand but
    // is never collected here, so execute finishes as soon as the request has been written and
    // does not wait for any acknowledgement from TWS.
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ) {

        // An id set earlier, whether through the constructor or through prepare, is kept as is.
        // For example, a command built with orderId = 42 sends 42 and leaves the state's counter
        // untouched.
        if (orderId == null) {
            // This assignment mutates the command itself. If the same instance is executed a
            // second time, orderId is no longer null, so the same id is sent again instead of a
            // new one being drawn.
            this.prepare(state)
        }

        // Arguments are positional and must follow PlaceOrderRequest's parameter order exactly.
        // Many neighbouring parameters share a type, such as String? or XBigNum?, so swapping two
        // of them would still compile and would silently send values in the wrong slots. Each
        // contract field uses a safe call, which means a null contract sends every contract field
        // as null rather than failing. The orderId assertion relies on the branch above having
        // filled the id.
        val placeOrderRequest = PlaceOrderRequest(
            orderId!!,

            contract?.conId,
            contract?.symbol,
            contract?.secType,
            contract?.lastTradeDateOrContractMonth,
            contract?.strike,
            contract?.right,
            contract?.multiplier,
            contract?.exchange,
            contract?.primaryExchange,
            contract?.currency,
            contract?.localSymbol,
            contract?.tradingClass,

            secIdType,
            secId,

            action,
            totalQuantity,

            orderType,
            lmtPrice,
            auxPrice,
            tif,
            ocaGroup,
            account,
            openClose,

            origin,
            orderRef,

            transmit,
            parentId,

            blockOrder,
            sweepToFill,
            displaySize,
            triggerMethod,
            outsideRth,
            hidden,

            comboLegs,

            orderComboLegPrices,

            smartComboRoutingParams,

            skip1,

            discretionaryAmt,
            goodAfterTime,
            goodTillDate,

            faGroup,
            faMethod,
            faPercentage,
            ffaProfile,

            modelCode,
            shortSaleSlot,
            designatedLocation,
            exemptCode,

            ocaType,
            rule80A,

            settlingFirm,
            allOrNone,
            minQty,
            percentOffset,
            skip2,
            skip3,
            skip4,
            auctionStrategy,
            startingPrice,
            stockRefPrice,
            delta,
            stockRangeLower,
            stockRangeUpper,

            overridePercentageConstraints,

            volatility,
            volatilityType,

            deltaNeutralOrderType,
            deltaNeutralAuxPrice,

            deltaNeutralConId,
            deltaNeutralSettlingFirm,
            deltaNeutralClearingAccount,
            deltaNeutralClearingIntent,
            deltaNeutralOpenClose,
            deltaNeutralShortSale,
            deltaNeutralShortSaleSlot,
            deltaNeutralDesignatedLocation,
            continuousUpdate,
            referencePriceType,
            trailStopPrice,
            trailingPercent,

            scaleInitLevelSize,
            scaleSubsLevelSize,
            scalePriceIncrement,
            scalePriceAdjustValue,
            scalePriceAdjustInterval,
            scaleProfitOffset,
            scaleAutoReset,
            scaleInitPosition,
            scaleInitFillQty,
            scaleRandomPercent,
            scaleTable,

            activeStartTime,
            activeStopTime,
            hedgeType,
            hedgeParam,
            optOutSmartRouting,
            clearingAccount,
            clearingIntent,

            notHeld,
            deltaNeutralContract,
            deltaNeutralContractConId,
            deltaNeutralContractDelta,
            deltaNeutralContractPrice,
            algoStrategy,

            algoParams,

            algoId,
            whatIf,
            orderMiscOptions,
            solicited,
            randomizeSize,
            randomizePrice,

            referenceContractId,
            isPeggedChangeAmountDecrease,
            peggedChangeAmount,
            referenceChangeAmount,
            referenceExchangeId,

            conditions,

            conditionsIgnoreRth,
            conditionsCancelOrder,

            adjustedOrderType,
            triggerPrice,
            lmtPriceOffset,
            adjustedStopPrice,
            adjustedStopLimitPrice,
            adjustedTrailingAmount,
            adjustableTrailingUnit,

            extOperator,
            softDollarTierName,
            softDollarTierValue,

            cashQty,
            mifid2DecisionMaker,
            mifid2DecisionAlgo,
            mifid2ExecutionTrader,
            mifid2ExecutionAlgo,
            dontUseAutoPriceForHedge,
            isOmsContainer,
            discretionaryUpToLimitPrice,
            usePriceMgmtAlgo,

            duration,
            postToAts,
            autoCancelParent,
            advancedErrorOverride,
            manualOrderTime,

            minTradeQty,
            minCompeteSize,
            competeAgainstBestOffset,

            midOffsetAtWhole,
            midOffsetAtHalf,

            customerAccount
        )

        // Encoding and the actual write both happen inside RequestParser, which also receives the
        // communication state. Any exception from that call propagates out of execute unchanged,
        // and any order status or error that TWS sends back has to be observed on the response
        // flow by other code.
        RequestParser.writeRequest(streamToTws, placeOrderRequest, state)

    }
}
