/*
 * Builds the outgoing place-order message for the TWS API. It keeps every order field in a
 * name-keyed map handed to the generated base class, and overrides the field hooks that need more
 * than a plain value write. Those hooks cover date reformatting, a field written only for older
 * server versions, and counted lists: combo legs, leg prices, routing and algo tag/value pairs,
 * and order conditions. Each list writer emits the element count and then each element's fields in
 * a fixed order. The nested Parser reads the same lists back in that same order, so a writer and
 * its reader must change together.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toTwsRequestDate
import generated.com.xorrus.trading.ib.tws.api.request.GeneratedPlaceOrderRequest

/**
 * Order request whose field values live in the map held by the generated base class; this subclass
 * adds only the custom encodings and decodings.
 */
class PlaceOrderRequest : GeneratedPlaceOrderRequest {

	/**
	 * Takes an already built field map as is; the keys must use the same field names as the map
	 * built by the named-argument constructor below, including "version".
	 */
	constructor(values: Map<String,Any?>): super(values)

	/**
	 * Named-argument form with protocol defaults: false for flags, 0 for most integer options,
	 * empty lists for repeated groups, and -1 for exemptCode. It packs each argument into a map
	 * under its own name, adds a fixed "version" of 45, and delegates to the map constructor. A
	 * new parameter therefore also needs a matching map entry, or its value never reaches the base
	 * class.
	 */
	constructor(
		requestId: Int,
		conId: Int?,
		symbol: String? = null,
		secType: String? = null,
		lastTradeDateOrContractMonth: String? = null,
		strike: XBigNum? = null,
		right: Right? = null,
		multiplier: String? = null,
		exchange: String? = null,
		primaryExchange: String? = null,
		currency: String? = null,
		localSymbol: String? = null,
		tradingClass: String? = null,
		secIdType: String? = null,
		secId: String? = null,
		action: String? = null,
		totalQuantity: XBigNum? = null,
		orderType: String? = null,
		lmtPrice: XBigNum? = null,
		auxPrice: XBigNum? = null,
		tif: String? = null,
		ocaGroup: String? = null,
		account: String? = null,
		openClose: String? = null,
		origin: Int? = null,
		orderRef: String? = null,
		transmit: Boolean = false,
		parentId: Int = 0,
		blockOrder: Boolean = false,
		sweepToFill: Boolean = false,
		displaySize: Int = 0,
		triggerMethod: Int = 0,
		outsideRth: Boolean = false,
		hidden: Boolean = false,
		comboLegs: List<DataComboLegs> = emptyList(),
		orderComboLegPrices: List<DataOrderComboLegPrices> = emptyList(),
		smartComboRoutingParams: List<DataSmartComboRoutingParams> = emptyList(),
		skip1: String? = null,
		discretionaryAmt: XBigNum? = null,
		goodAfterTime: String? = null,
		goodTillDate: String? = null,
		faGroup: String? = null,
		faMethod: String? = null,
		faPercentage: String? = null,
		ffaProfile: String? = null,
		modelCode: String? = null,
		shortSaleSlot: Int = 0,
		designatedLocation: String? = null,
		exemptCode: Int = -1,
		ocaType: Int = 0,
		rule80A: String? = null,
		settlingFirm: String? = null,
		allOrNone: Boolean = false,
		minQty: Int? = null,
		percentOffset: XBigNum? = null,
		skip2: Boolean = false,
		skip3: Boolean = false,
		skip4: XBigNum? = null,
		auctionStrategy: Int = 0,
		startingPrice: XBigNum? = null,
		stockRefPrice: XBigNum? = null,
		delta: XBigNum? = null,
		stockRangeLower: XBigNum? = null,
		stockRangeUpper: XBigNum? = null,
		overridePercentageConstraints: Boolean = false,
		volatility: XBigNum? = null,
		volatilityType: Int? = null,
		deltaNeutralOrderType: String? = null,
		deltaNeutralAuxPrice: XBigNum? = null,
		deltaNeutralConId: Int? = null,
		deltaNeutralSettlingFirm: String? = null,
		deltaNeutralClearingAccount: String? = null,
		deltaNeutralClearingIntent: String? = null,
		deltaNeutralOpenClose: String? = null,
		deltaNeutralShortSale: Boolean? = null,
		deltaNeutralShortSaleSlot: Int? = null,
		deltaNeutralDesignatedLocation: String? = null,
		continuousUpdate: Int = 0,
		referencePriceType: Int? = null,
		trailStopPrice: XBigNum? = null,
		trailingPercent: XBigNum? = null,
		scaleInitLevelSize: Int? = null,
		scaleSubsLevelSize: Int? = null,
		scalePriceIncrement: XBigNum? = null,
		scalePriceAdjustValue: XBigNum? = null,
		scalePriceAdjustInterval: Int? = null,
		scaleProfitOffset: XBigNum? = null,
		scaleAutoReset: Boolean? = null,
		scaleInitPosition: Int? = null,
		scaleInitFillQty: Int? = null,
		scaleRandomPercent: Boolean? = null,
		scaleTable: String? = null,
		activeStartTime: String? = null,
		activeStopTime: String? = null,
		hedgeType: String? = null,
		hedgeParam: String? = null,
		optOutSmartRouting: Boolean = false,
		clearingAccount: String? = null,
		clearingIntent: String? = null,
		notHeld: Boolean = false,
		deltaNeutralContract: Boolean = false,
		deltaNeutralContractConId: Int? = null,
		deltaNeutralContractDelta: XBigNum? = null,
		deltaNeutralContractPrice: XBigNum? = null,
		algoStrategy: String? = null,
		algoParams: List<DataAlgoParams> = emptyList(),
		algoId: String? = null,
		whatIf: Boolean = false,
		orderMiscOptions: String? = null,
		solicited: Boolean = false,
		randomizeSize: Boolean = false,
		randomizePrice: Boolean = false,
		referenceContractId: Int? = null,
		isPeggedChangeAmountDecrease: Boolean? = null,
		peggedChangeAmount: XBigNum? = null,
		referenceChangeAmount: XBigNum? = null,
		referenceExchangeId: String? = null,
		conditions: List<DataConditions> = emptyList(),
		conditionsIgnoreRth: Boolean? = null,
		conditionsCancelOrder: Boolean? = null,
		adjustedOrderType: String? = null,
		triggerPrice: XBigNum? = null,
		lmtPriceOffset: XBigNum? = null,
		adjustedStopPrice: XBigNum? = null,
		adjustedStopLimitPrice: XBigNum? = null,
		adjustedTrailingAmount: XBigNum? = null,
		adjustableTrailingUnit: Int = 0,
		extOperator: String? = null,
		softDollarTierName: String? = null,
		softDollarTierValue: String? = null,
		cashQty: XBigNum? = null,
		mifid2DecisionMaker: String? = null,
		mifid2DecisionAlgo: String? = null,
		mifid2ExecutionTrader: String? = null,
		mifid2ExecutionAlgo: String? = null,
		dontUseAutoPriceForHedge: Boolean = false,
		isOmsContainer: Boolean = false,
		discretionaryUpToLimitPrice: Boolean = false,
		usePriceMgmtAlgo: String? = null,
		duration: Int? = null,
		postToAts: Int? = null,
		autoCancelParent: Boolean = false,
		advancedErrorOverride: String? = null,
		manualOrderTime: String? = null,
		minTradeQty: String? = null,
		minCompeteSize: String? = null,
		competeAgainstBestOffset: String? = null,
		midOffsetAtWhole: String? = null,
		midOffsetAtHalf: String? = null,
		customerAccount: String? = null
	): this(mapOf(
		"version" to 45,
		"requestId" to requestId,
		"conId" to conId,
		"symbol" to symbol,
		"secType" to secType,
		"lastTradeDateOrContractMonth" to lastTradeDateOrContractMonth,
		"strike" to strike,
		"right" to right,
		"multiplier" to multiplier,
		"exchange" to exchange,
		"primaryExchange" to primaryExchange,
		"currency" to currency,
		"localSymbol" to localSymbol,
		"tradingClass" to tradingClass,
		"secIdType" to secIdType,
		"secId" to secId,
		"action" to action,
		"totalQuantity" to totalQuantity,
		"orderType" to orderType,
		"lmtPrice" to lmtPrice,
		"auxPrice" to auxPrice,
		"tif" to tif,
		"ocaGroup" to ocaGroup,
		"account" to account,
		"openClose" to openClose,
		"origin" to origin,
		"orderRef" to orderRef,
		"transmit" to transmit,
		"parentId" to parentId,
		"blockOrder" to blockOrder,
		"sweepToFill" to sweepToFill,
		"displaySize" to displaySize,
		"triggerMethod" to triggerMethod,
		"outsideRth" to outsideRth,
		"hidden" to hidden,
		"comboLegs" to comboLegs,
		"orderComboLegPrices" to orderComboLegPrices,
		"smartComboRoutingParams" to smartComboRoutingParams,
		"skip1" to skip1,
		"discretionaryAmt" to discretionaryAmt,
		"goodAfterTime" to goodAfterTime,
		"goodTillDate" to goodTillDate,
		"faGroup" to faGroup,
		"faMethod" to faMethod,
		"faPercentage" to faPercentage,
		"ffaProfile" to ffaProfile,
		"modelCode" to modelCode,
		"shortSaleSlot" to shortSaleSlot,
		"designatedLocation" to designatedLocation,
		"exemptCode" to exemptCode,
		"ocaType" to ocaType,
		"rule80A" to rule80A,
		"settlingFirm" to settlingFirm,
		"allOrNone" to allOrNone,
		"minQty" to minQty,
		"percentOffset" to percentOffset,
		"skip2" to skip2,
		"skip3" to skip3,
		"skip4" to skip4,
		"auctionStrategy" to auctionStrategy,
		"startingPrice" to startingPrice,
		"stockRefPrice" to stockRefPrice,
		"delta" to delta,
		"stockRangeLower" to stockRangeLower,
		"stockRangeUpper" to stockRangeUpper,
		"overridePercentageConstraints" to overridePercentageConstraints,
		"volatility" to volatility,
		"volatilityType" to volatilityType,
		"deltaNeutralOrderType" to deltaNeutralOrderType,
		"deltaNeutralAuxPrice" to deltaNeutralAuxPrice,
		"deltaNeutralConId" to deltaNeutralConId,
		"deltaNeutralSettlingFirm" to deltaNeutralSettlingFirm,
		"deltaNeutralClearingAccount" to deltaNeutralClearingAccount,
		"deltaNeutralClearingIntent" to deltaNeutralClearingIntent,
		"deltaNeutralOpenClose" to deltaNeutralOpenClose,
		"deltaNeutralShortSale" to deltaNeutralShortSale,
		"deltaNeutralShortSaleSlot" to deltaNeutralShortSaleSlot,
		"deltaNeutralDesignatedLocation" to deltaNeutralDesignatedLocation,
		"continuousUpdate" to continuousUpdate,
		"referencePriceType" to referencePriceType,
		"trailStopPrice" to trailStopPrice,
		"trailingPercent" to trailingPercent,
		"scaleInitLevelSize" to scaleInitLevelSize,
		"scaleSubsLevelSize" to scaleSubsLevelSize,
		"scalePriceIncrement" to scalePriceIncrement,
		"scalePriceAdjustValue" to scalePriceAdjustValue,
		"scalePriceAdjustInterval" to scalePriceAdjustInterval,
		"scaleProfitOffset" to scaleProfitOffset,
		"scaleAutoReset" to scaleAutoReset,
		"scaleInitPosition" to scaleInitPosition,
		"scaleInitFillQty" to scaleInitFillQty,
		"scaleRandomPercent" to scaleRandomPercent,
		"scaleTable" to scaleTable,
		"activeStartTime" to activeStartTime,
		"activeStopTime" to activeStopTime,
		"hedgeType" to hedgeType,
		"hedgeParam" to hedgeParam,
		"optOutSmartRouting" to optOutSmartRouting,
		"clearingAccount" to clearingAccount,
		"clearingIntent" to clearingIntent,
		"notHeld" to notHeld,
		"deltaNeutralContract" to deltaNeutralContract,
		"deltaNeutralContractConId" to deltaNeutralContractConId,
		"deltaNeutralContractDelta" to deltaNeutralContractDelta,
		"deltaNeutralContractPrice" to deltaNeutralContractPrice,
		"algoStrategy" to algoStrategy,
		"algoParams" to algoParams,
		"algoId" to algoId,
		"whatIf" to whatIf,
		"orderMiscOptions" to orderMiscOptions,
		"solicited" to solicited,
		"randomizeSize" to randomizeSize,
		"randomizePrice" to randomizePrice,
		"referenceContractId" to referenceContractId,
		"isPeggedChangeAmountDecrease" to isPeggedChangeAmountDecrease,
		"peggedChangeAmount" to peggedChangeAmount,
		"referenceChangeAmount" to referenceChangeAmount,
		"referenceExchangeId" to referenceExchangeId,
		"conditions" to conditions,
		"conditionsIgnoreRth" to conditionsIgnoreRth,
		"conditionsCancelOrder" to conditionsCancelOrder,
		"adjustedOrderType" to adjustedOrderType,
		"triggerPrice" to triggerPrice,
		"lmtPriceOffset" to lmtPriceOffset,
		"adjustedStopPrice" to adjustedStopPrice,
		"adjustedStopLimitPrice" to adjustedStopLimitPrice,
		"adjustedTrailingAmount" to adjustedTrailingAmount,
		"adjustableTrailingUnit" to adjustableTrailingUnit,
		"extOperator" to extOperator,
		"softDollarTierName" to softDollarTierName,
		"softDollarTierValue" to softDollarTierValue,
		"cashQty" to cashQty,
		"mifid2DecisionMaker" to mifid2DecisionMaker,
		"mifid2DecisionAlgo" to mifid2DecisionAlgo,
		"mifid2ExecutionTrader" to mifid2ExecutionTrader,
		"mifid2ExecutionAlgo" to mifid2ExecutionAlgo,
		"dontUseAutoPriceForHedge" to dontUseAutoPriceForHedge,
		"isOmsContainer" to isOmsContainer,
		"discretionaryUpToLimitPrice" to discretionaryUpToLimitPrice,
		"usePriceMgmtAlgo" to usePriceMgmtAlgo,
		"duration" to duration,
		"postToAts" to postToAts,
		"autoCancelParent" to autoCancelParent,
		"advancedErrorOverride" to advancedErrorOverride,
		"manualOrderTime" to manualOrderTime,
		"minTradeQty" to minTradeQty,
		"minCompeteSize" to minCompeteSize,
		"competeAgainstBestOffset" to competeAgainstBestOffset,
		"midOffsetAtWhole" to midOffsetAtWhole,
		"midOffsetAtHalf" to midOffsetAtHalf,
		"customerAccount" to customerAccount
	))

	/**
	 * Reads the id from the Parser object, so the request and its parser always report the same
	 * message id.
	 */
	override val messageId: Int
		get() = Parser.messageId

	/**
	 * Writes the contract date through toTwsRequestDate rather than as the raw string; that
	 * extension is declared on a nullable String, so a null date still goes through it.
	 */
	override suspend fun writeFieldLastTradeDateOrContractMonth(
		ostream: TwsOutputStream,
		state: TwsCommunicationState,
		value: String?
	) {
		ostream.writeString(value.toTwsRequestDate())
	}

	override suspend fun writeFieldFfaProfile(
		ostream: TwsOutputStream,
		state: TwsCommunicationState,
		value: String?
	) {
		// The !! throws if the communication state has no negotiated server API version yet, so
		// this field cannot be written before the version is known.
		val version = state.apiVersion!!
		// When the server version is at or above MIN_SERVER_VER_FA_PROFILE_DESUPPORT, nothing is
		// written, not even an empty string, so the message has one field fewer than for an older
		// server.
		if (version < TwsApiVersion.MIN_SERVER_VER_FA_PROFILE_DESUPPORT.number)
			ostream.writeString(value)
	}

	/**
	 * Writes the leg count, then eight values per leg in the order readFieldComboLegs expects. For
	 * example, two legs produce 1 + 2 × 8 = 17 values, and an empty list produces only the count
	 * 0.
	 */
	override suspend fun writeFieldComboLegs(
		ostream: TwsOutputStream,
		state: TwsCommunicationState,
		value: List<DataComboLegs>
	) {
		ostream.writeInt(value.size)
		var v: DataComboLegs
		for (i in value) {
			v = i
			ostream.writeInt(v.conId)
			ostream.writeInt(v.ratio)
			ostream.writeString(v.action)
			ostream.writeString(v.exchange)
			ostream.writeString(v.openClose)
			ostream.writeInt(v.shortSaleSlot)
			ostream.writeString(v.designatedLocation)
			ostream.writeInt(v.exemptCode)
		}
	}

	/**
	 * Writes the count, then one decimal price per entry; an empty list writes just 0.
	 */
	override suspend fun writeFieldOrderComboLegPrices(
		ostream: TwsOutputStream,
		state: TwsCommunicationState,
		value: List<DataOrderComboLegPrices>
	) {
		ostream.writeInt(value.size)
		var v: DataOrderComboLegPrices
		for (i in value) {
			v = i
			ostream.writeDecimal(v.price)
		}
	}

	/**
	 * Writes the count, then a tag and a value string per entry, so three params produce 1 + 6 = 7
	 * values.
	 */
	override suspend fun writeFieldSmartComboRoutingParams(
		ostream: TwsOutputStream,
		state: TwsCommunicationState,
		value: List<DataSmartComboRoutingParams>
	) {
		ostream.writeInt(value.size)
		var v: DataSmartComboRoutingParams
		for (i in value) {
			v = i
			ostream.writeString(v.tag)
			ostream.writeString(v.value)
		}
	}

	/**
	 * Same count-then-tag/value layout as the smart routing params, mirrored by
	 * readFieldAlgoParams.
	 */
	override suspend fun writeFieldAlgoParams(
		ostream: TwsOutputStream,
		state: TwsCommunicationState,
		value: List<DataAlgoParams>
	) {
		ostream.writeInt(value.size)
		var v: DataAlgoParams
		for (i in value) {
			v = i
			ostream.writeString(v.tag)
			ostream.writeString(v.value)
		}

	}

	/**
	 * Every condition starts with its type and conjunction string, followed by groups chosen by
	 * type. Traced through the branches: type 1 writes 7 values (adding isMore, value, conId,
	 * exchange, triggerMethod), types 6 and 7 write 6, types 3 and 4 write 4, type 5 writes 5
	 * (secType, exchange, symbol), and any other type writes only the 2 header values.
	 */
	override suspend fun writeFieldConditions(ostream: TwsOutputStream,
				state: TwsCommunicationState,
				value: List<DataConditions>
	) {
		// Nullable because it comes straight from the condition; a null type matches none of the
		// branches, so only the header is written for it.
		var type: Int?
		ostream.writeInt(value.size)
		var v: DataConditions
		for (i in value) {
			v = i
			type = v.type
			ostream.writeInt(type)
			ostream.writeString(v.conjunctionConnection)
			// which of the following fields are written depends on the condition type
			if (type == 1 || type == 3 || type == 4 || type == 6 || type == 7) {
				ostream.writeBoolean(v.isMore)
				ostream.writeString(v.`value`)
			}
			// Only types 1, 6 and 7 carry a contract id and exchange, written after the comparison
			// pair.
			if (type == 1 || type == 6 || type == 7) {
				ostream.writeInt(v.conId)
				ostream.writeString(v.exchange)
			}
			if (type == 1)
				ostream.writeInt(v.triggerMethod)
			// Type 5 writes exchange between secType and symbol, a different position from types
			// 1, 6 and 7. No type reaches both branches, so exchange is written at most once per
			// condition.
			if (type == 5) {
				ostream.writeString(v.secType)
				ostream.writeString(v.exchange)
				ostream.writeString(v.symbol)
			}
		}
	}

	/**
	 * Singleton parser built on the generated parser. It supplies the message id and the list
	 * readers, each of which consumes exactly the values the matching writer above produces.
	 */
	object Parser: GeneratedParser() {

		override suspend fun readFieldComboLegs(istream: TwsInputStream): List<DataComboLegs> {
			// The count must be present; a count of 0 or below leaves the loop empty and returns
			// an empty list.
			val x = istream.readIntNotNull()
			val result = mutableListOf<DataComboLegs>()
			for (i in 0 until x) {
				// The eight reads follow the writer's order exactly; any change to one order
				// without the other shifts every later field in the message.
				val conId = istream.readInt()
				val ratio = istream.readInt()
				val action = istream.readString()
				val exchange = istream.readString()
				val openClose = istream.readString()
				val shortSaleSlot = istream.readInt()
				val designatedLocation = istream.readString()
				val exemptCode = istream.readInt()
				// Arguments are passed by position, so their order has to stay aligned with the
				// DataComboLegs constructor's parameter order.
				result.add(DataComboLegs(conId,ratio,action,exchange,openClose,shortSaleSlot,
					designatedLocation,exemptCode))
			}
			return result
		}

		override suspend fun readFieldOrderComboLegPrices(istream: TwsInputStream): List<DataOrderComboLegPrices> {
			// One decimal per entry follows the count; an empty list consumes only the count.
			val x = istream.readIntNotNull()
			val result = mutableListOf<DataOrderComboLegPrices>()
			for (i in 0 until x) {
				val price = istream.readDecimal()
				result.add(DataOrderComboLegPrices(price))
			}
			return result
		}

		override suspend fun readFieldSmartComboRoutingParams(istream: TwsInputStream): List<DataSmartComboRoutingParams> {
			// Reads the count, then a tag and a value string per entry, mirroring
			// writeFieldSmartComboRoutingParams.
			val x = istream.readIntNotNull()
			val result = mutableListOf<DataSmartComboRoutingParams>()
			for (i in 0 until x) {
				val tag = istream.readString()
				val value = istream.readString()
				result.add(DataSmartComboRoutingParams(tag,value))
			}
			return result
		}

		override suspend fun readFieldAlgoParams(istream: TwsInputStream): List<DataAlgoParams> {
			// Same tag/value layout as the smart routing reader, mirroring writeFieldAlgoParams.
			val x = istream.readIntNotNull()
			val result = mutableListOf<DataAlgoParams>()
			for (i in 0 until x) {
				val tag = istream.readString()
				val value = istream.readString()
				result.add(DataAlgoParams(tag,value))
			}
			return result
		}

		override suspend fun readFieldConditions(istream: TwsInputStream): List<DataConditions> {
			// The count must be present; each condition then consumes a variable number of values
			// that depends on its type.
			val x = istream.readIntNotNull()
			val result = mutableListOf<DataConditions>()
			for (i in 0 until x) {
				// A null type matches no branch below, so that condition consumes only its type
				// and conjunction.
				val type = istream.readInt()
				val conjunctionConnection = istream.readString()
				// Fields that a condition's type does not carry stay null in the resulting object.
				var isMore: Boolean? = null
				var value: String? = null
				// These type tests repeat the writer's tests exactly; if they drift apart, every
				// following field in the stream is read misaligned.
				if (type == 1 || type == 3 || type == 4 || type == 6 || type == 7) {
					isMore = istream.readBoolean()
					value = istream.readString()
				}
				var conId: Int? = null
				var exchange: String? = null
				if (type == 1 || type == 6 || type == 7) {
					conId = istream.readInt()
					exchange = istream.readString()
				}
				var triggerMethod: Int? = null
				if (type == 1)
					triggerMethod = istream.readInt()
				var secType: String? = null
				var symbol: String? = null
				if (type == 5) {
					secType = istream.readString()
					// Type 5 fills exchange from its own position; it never overlaps the type
					// 1/6/7 branch, so exactly one branch, or neither, sets exchange.
					exchange = istream.readString()
					symbol = istream.readString()
				}
				// The arguments are positional, and values of the same type sit side by side
				// (value, exchange, secType and symbol are all strings), so this order must match
				// the DataConditions constructor.
				result.add(DataConditions(type,conjunctionConnection,isMore,value,conId,exchange,
					triggerMethod,secType,symbol))
			}
			// The list keeps the stream order, which keeps each condition's conjunction with its
			// own entry.
			return result
		}
	}


}
