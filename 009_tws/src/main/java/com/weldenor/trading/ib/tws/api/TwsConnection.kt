package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.BrokerUnavailableException
import com.weldenor.trading.ib.tws.api.command.AccountUpdatesCommand
import com.weldenor.trading.ib.tws.api.command.AccountUpdatesMultiCommand
import com.weldenor.trading.ib.tws.api.command.AllOpenOrdersCommand
import com.weldenor.trading.ib.tws.api.command.AllOrderAndExecutionsCommand
import com.weldenor.trading.ib.tws.api.command.AutoOpenOrdersCommand
import com.weldenor.trading.ib.tws.api.command.CancelOrderCommand
import com.weldenor.trading.ib.tws.api.command.ContractDetailsCommand
import com.weldenor.trading.ib.tws.api.command.CurrentTimeCommand
import com.weldenor.trading.ib.tws.api.command.CurrentTimeInMillisCommand
import com.weldenor.trading.ib.tws.api.command.CurrentTimeInMillisProtobufCommand
import com.weldenor.trading.ib.tws.api.command.GetExecutionsCommand
import com.weldenor.trading.ib.tws.api.command.GetHistogramCommand
import com.weldenor.trading.ib.tws.api.command.GetHistoricalBarsCommand
import com.weldenor.trading.ib.tws.api.command.GetHistoricalBidAskTicksCommand
import com.weldenor.trading.ib.tws.api.command.GetHistoricalMidPointTicksCommand
import com.weldenor.trading.ib.tws.api.command.GetHistoricalTradeTicksCommand
import com.weldenor.trading.ib.tws.api.command.HistoricalScheduleCommand
import com.weldenor.trading.ib.tws.api.command.ListenForPositionsCommand
import com.weldenor.trading.ib.tws.api.command.ManagedAccountsCommand
import com.weldenor.trading.ib.tws.api.command.MarketDataAggregated
import com.weldenor.trading.ib.tws.api.command.MarketDataTypeCommand
import com.weldenor.trading.ib.tws.api.command.MarketRuleCommand
import com.weldenor.trading.ib.tws.api.command.MatchingSymbolsCommand
import com.weldenor.trading.ib.tws.api.command.MktDataAggregatedCommand
import com.weldenor.trading.ib.tws.api.command.MktDataCommand
import com.weldenor.trading.ib.tws.api.command.MktDataSnapshotCommand
import com.weldenor.trading.ib.tws.api.command.OpenOrdersCommand
import com.weldenor.trading.ib.tws.api.command.OptionParametersCommand
import com.weldenor.trading.ib.tws.api.command.PlaceOrderCommand
import com.weldenor.trading.ib.tws.api.command.PnLCommand
import com.weldenor.trading.ib.tws.api.command.PnLSingleCommand
import com.weldenor.trading.ib.tws.api.command.SubscribeHistoricalBarsCommand
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.request.ReqMktDataRequest
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.MarketRuleResponse
import com.weldenor.trading.ib.tws.api.response.PositionResponse
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import com.weldenor.trading.ib.tws.api.response.SymbolSamplesResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.BarSize
import com.weldenor.trading.ib.tws.api.type.Execution
import com.weldenor.trading.ib.tws.api.type.HistoricalSchedule
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.Side
import com.weldenor.trading.ib.tws.api.type.TimePeriod
import com.weldenor.trading.ib.tws.api.type.WhatToShow

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedPlaceOrderRequest

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.sync.Mutex

/**
 * ## API
 * Jede Methode führt einen [TwsCommand] über [executeCommand] aus.
 */
abstract class TwsConnection : AutoCloseable {

    /**
     * Every public method in this class goes through this single entry point. Implementations
     * decide how commands are sent, matched to their responses, and turned into a value or a flow
     * of type R.
     */
    abstract suspend fun <R> executeCommand(cmd: TwsCommand<R>): R
    /**
     * Every item is wrapped in Result, so failures reach subscribers as values and do not end the
     * shared flow.
     */
    abstract val events: SharedFlow<Result<TwsResponse>>

    /**
     * ## From the IB TWS API documentation:
     *
     * Returns the current time processed by TWS.
     * @return An Instant representing the current time processed by TWS
     * */
    suspend fun currentTime(): Instant =
        executeCommand(CurrentTimeCommand)

    /**
     * ## From the IB TWS API documentation:
     *
     * Returns the current time processed by TWS with millisecond accuracy.
     * @return An Instant representing the current time returned by TWS
     * */
    suspend fun currentTimeInMillis(): Instant {
        // A missing state counts as version 0, so before the handshake has filled in `state` the
        // legacy command is always used. The protobuf variant is chosen only when the negotiated
        // server version is at least the protobuf threshold. Both branches return the same Instant
        // type, so callers never see which wire format was used.
        return if ((state?.apiVersion ?: 0) >= TwsApiVersion.MIN_SERVER_VER_PROTOBUF_REST_MESSAGES_3.number ) {
            executeCommand(CurrentTimeInMillisProtobufCommand)
        } else {
            executeCommand(CurrentTimeInMillisCommand)
        }
    }

    /**
     * Prüft, ob eine Börse zum Zeitpunkt [instant] geöffnet ist.
     * @return Ob die Börse zum Zeitpunkt [instant] geöffnet ist
     * */
    suspend fun isExchangeOpen(contract: IContract, instant: Instant = Clock.System.now()): Boolean {
        // This asks for the trading schedule over a 30-second window ending at `instant` and looks
        // only at the first session returned. If the schedule has no sessions, `first()` throws
        // NoSuchElementException instead of returning false. The interval is half-open: a contract
        // counts as open at exactly `begin` but already closed at exactly `end`. Expired contracts
        // are excluded because `includeExpired` is passed as false.
        return getHistoricalTradingTimes(contract, false, instant, TimePeriod.seconds(30))
            .sessions.first().let { it.begin <= instant && instant < it.end }
    }

    /////////////
    /// API 1 ///
    /////////////

    //*******************//
    //* Market Data API *//
    //*******************//

    /**
     * ## From the IB TWS API documentation:
     * In the API, there are also two ways to get market data. You can either make a request for streaming data that is returned at regular intervals until the data is canceled or a request for a expiring snapshot of the current market metrics. A “snapshot” value in a reqMktData() request is used to tell TWS which of the two possible ways to request market data. For snapshot data requests, a snapshot parameter set to true will return a TickSnapshotEnd message when all of the returned data has been sent from TWS to the client application. As snapshot data is sent from TWS more and more quickly, this functionality will be used additionally to help identifying all of the data has been received. Snapshot data requests will not remain concurrently active and when the snapshot data is received, the request will be terminated without needing to send a cancelMktData(). Snapshot data requests have a limit of 50 request per second.
     * For snapshot data requests, a snapshot parameter set to true will return a TickSnapshotEnd message when all of the returned data has been sent from TWS to the client application. As snapshot data is sent from TWS more and more quickly, this functionality will be used additionally to help identifying all of the data has been received.
     * */
    @Deprecated("Besser marketDataAggregated(..) verwenden.")
    suspend fun mktData(
        contract: IContract,
        deltaNeutralContract: ReqMktDataRequest.DeltaNeutralContract? = null,
        genericTicks: List<String> = listOf(),
        snapshot: Boolean = false, // Werden Kurse in einem bestimmten Intervall auf den neusten Stand gebracht, oder geben wir einen Snapshot der aktuellen Daten aus? (Ohne diese müssen wir sonst den Stream wieder canceln)
        regulatorySnapshot: Boolean? = null,
        mktDataOptions: Map<String, String> = mapOf(),
    ): Flow<TwsResponse> {
        // This forwards `snapshot` unchanged, so the same method can produce either a streaming
        // flow or a snapshot flow.
        val cmd = MktDataCommand(
            contract = contract,
            deltaNeutralContract = deltaNeutralContract,
            genericTicks = genericTicks,
            snapshot = snapshot,
            regulatorySnapshot = regulatorySnapshot,
            mktDataOptions = mktDataOptions,
        )
        // The flow comes back untyped as raw TwsResponse items, so callers have to tell tick kinds
        // apart themselves.
        return executeCommand(cmd)
    }

    suspend fun marketData(
        contract: IContract,
        deltaNeutralContract: ReqMktDataRequest.DeltaNeutralContract? = null,
        genericTicks: List<String> = listOf(),
        regulatorySnapshot: Boolean? = null,
        mktDataOptions: Map<String, String> = mapOf(),
    ): Flow<TwsResponse> {
        // The snapshot flag is fixed to false, so the returned flow streams updates instead of
        // ending after a single snapshot.
        val cmd = MktDataCommand(
            contract = contract,
            deltaNeutralContract = deltaNeutralContract,
            genericTicks = genericTicks,
            snapshot = false,
            regulatorySnapshot = regulatorySnapshot,
            mktDataOptions = mktDataOptions,
        )
        return executeCommand(cmd)
    }

    /**
     * The arguments are positional, so their order must match the constructor of
     * MktDataAggregatedCommand. The literal `false` sits in the snapshot position, which makes
     * this a streaming request.
     */
    suspend fun marketDataAggregated(
        contract: IContract,
        comboLegs: List<ReqMktDataRequest.ComboLeg> = emptyList(),
        deltaNeutralContract: ReqMktDataRequest.DeltaNeutralContract? = null,
        genericTicks: List<String> = listOf(),
        regulatorySnapshot: Boolean? = null,
        mktDataOptions: Map<String, String> = mapOf(),
    ): Flow<MarketDataAggregated> =
        executeCommand(
            MktDataAggregatedCommand(
                contract,
                comboLegs,
                deltaNeutralContract,
                genericTicks,
                false,
                regulatorySnapshot,
                mktDataOptions,
            )
        )

    /**
     * This suspends until one aggregated snapshot is available and returns it as a single value
     * rather than a flow.
     */
    suspend fun marketDataSnapshot(
        contract: IContract,
        comboLegs: List<ReqMktDataRequest.ComboLeg> = emptyList(),
        deltaNeutralContract: ReqMktDataRequest.DeltaNeutralContract? = null,
        genericTicks: List<String> = listOf(),
        regulatorySnapshot: Boolean? = null,
        mktDataOptions: Map<String, String> = mapOf(),
    ): MarketDataAggregated =
        executeCommand(
            MktDataSnapshotCommand(
                contract,
                comboLegs,
                deltaNeutralContract,
                genericTicks,
                regulatorySnapshot,
                mktDataOptions,
            )
        )

    //******************//
    //* Historical API *//
    //******************//

    suspend fun getHistoricalBars(
        contract: IContract,
        includeExpired: Boolean? = null, // false: Beschränkt die Daten auf für die Order + X vorhandenen Daten.
        endDateTime: Instant? = null, // Until when should we get the data?
        barSize: BarSize, // How long a period does a bar have?
        duration: TimePeriod, // Für wie viele Bar-Zeiten holen wir die Daten?
        useRegularTradingHours: Boolean = false, // Sollen nur Bars in der regulären Handelszeit beachtet werden?
        whatToShow: WhatToShow,    // Was wollen wir über die Bar wissen? (z.B. ob wir wissen wollen, ob gekauft oder
        // verkauft wird hängt vom Kurs, Volumen etc. ab, und nicht von Times & Sales.)
    ): GetHistoricalBarsCommand.Result =
        executeCommand(
            GetHistoricalBarsCommand(
                contract = contract,
                includeExpired = includeExpired,
                endDateTime = endDateTime,
                barSize = barSize,
                duration = duration,
                useRegularTradingHours = useRegularTradingHours,
                whatToShow = whatToShow
            ))

    /**
     * ## From the IB TWS API documentation:
     * If keepUpToDate is set to TRUE, returns [TwsResponse.HistoricalDataUpdate] as real time bars. These bars can be used to build real time charts. Only 1 can set to TRUE. The other needs to be set to FALSE. Note that it is not possible to update charts for "X mins" length bars.
     * If a DateTime end_date_time is set, then keep_up_to_date cannot be set to TRUE.
     * The whatToShow field can either be "BID", "ASK", or "TRADES".
     * */
    suspend fun subscribeHistoricalBars(
        contract: IContract,
        includeExpired: Boolean?, // false: Beschränkt die Daten auf für die Order + X vorhandenen Daten.
        endDateTime: String?, // Bis wann sollen wir die Daten holen?
        barSizeSetting: BarSize, // Wie lang ist eine Ganze Bar?
        duration: TimePeriod, // Für wie viele Bar-Zeiten holen wir die Daten?
        useRegularTradingHours: Boolean, // Sollen nur Bars in der regulären Handelszeit beachtet werden?
        whatToShow: WhatToShow, // Was wollen wir über die Bar wissen? (z.B. ob wir wissen wollen, ob gekauft oder verkauft wird hängt vom Kurs, Volumen etc. ab, und nicht von Times & Sales.)
        formatDate: Int?, // Datumsformat. Als Unix-Timestamp, oder als EST/GMT
        keepUpToDate: Boolean,
        chartOptions: String?,
    ): Flow<SubscribeHistoricalBarsCommand.HistoricalBar> =
        executeCommand(
            SubscribeHistoricalBarsCommand(
                contract = contract,
                includeExpired = includeExpired,
                endDateTime = endDateTime,
                barSizeSetting = barSizeSetting,
                duration = duration,
                useRegularTradingHours = useRegularTradingHours,
                whatToShow = whatToShow,
                formatDate = formatDate,
                keepUpToDate = keepUpToDate,
                chartOptions = chartOptions
            ))

    /**
     * The histogram comes back as a map keyed by XBigNum with Int values. Duplicate keys cannot
     * occur, because they are map keys.
     */
    suspend fun getHistogram(
        contract: IContract,
        includeExpired: Boolean? = null, // false: Beschränkt die Daten auf für die Order + X vorhandenen Daten.
        useRTH: Boolean, // Sollen nur Bars in der regulären Handelszeit beachtet werden?
        timePeriod: TimePeriod,
        ): Map<XBigNum, Int> =
        executeCommand(GetHistogramCommand(contract, includeExpired, useRTH, timePeriod))


    //**************//
    //* Orders API *//
    //**************//

    /** Requests all open orders places by this specific API client (identified by the API client id). For client ID 0, this will bind previous manual TWS orders. */
    suspend fun autoOpenOrders(autoBind: Boolean): Flow<AutoOpenOrdersCommand.FlowItem> =
        executeCommand(AutoOpenOrdersCommand(autoBind))

    /** Requests all *open* orders placed by this specific API client (identified by the API client id). */
    suspend fun openOrders(): List<OpenOrdersCommand.Result> =
        executeCommand(OpenOrdersCommand)

    /** Requests all open orders that are acitve at the system. */
    suspend fun allOpenOrders(): List<AllOpenOrdersCommand.FlowItem> =
        executeCommand(AllOpenOrdersCommand)

    /**
     * Gibt eine Liste der heute (beim Server) getroffenen Order Executions zurück, mit den übergebenen Verfeinerungen.
     * Only provides executions on a rolling 24 hour period as kept and provided by the TWS on a real-time basis.
     * */
    suspend fun getExecutions(
        clientId: String = "0", // 0 hat theoretische alle
        account: String? = null,
        startingFromTime: Instant? = null,
        symbol: String? = null,
        secType: String? = null,
        exchange: String? = null,
        side: Side? = null,
    ): List<Execution> =
        executeCommand(GetExecutionsCommand(
            clientId,
            account,
            startingFromTime,
            symbol,
            secType,
            exchange,
            side,
        ))

    /**
     * Places or modifies an order.
     * @param orderId The order's unique id
     */
    suspend fun placeOrder(
        orderId: Int? = null,               // Wie IB unsere Order intern bezeichnet.
        contract: IContract? = null,
        secIdType: String? = null,          // CUSIP;SEDOL;ISIN;RIC(?). United States = CUSIP, United Kingdom = SEDOL, European Union = ISIN, Asia-Pacific = RIC
        secId: String? = null,              // CUSIP/SEDOL/ISIN/RIC-Code,
        action: String? = null,             // Buy/Sell
        totalQuantity: XBigNum? = null,
        orderType: String? = null,
        lmtPrice: XBigNum? = null,           // Preis, bei dem die Order beim [orderType] "LMT" beendet wird.
        auxPrice: XBigNum? = null,
        tif: String? = null,                // Time in Force. Wie lange oder bis wann ist die Order gültig. Siehe enum
        ocaGroup: String? = null,           // One Cancels All Group, Elemente sind zu Gruppen zusammenfasst, innerhalb derer pro gefüllte Order die anderen gecancelt werden.
        account: String? = null,            // Für advisor accounts, falls kein Allocation Profile bekannt und gesetzt.
        openClose: String? = null,          // Ob ein neuer Kontrakt mit YesOpen/NoClose eröffnet/beendet wird
        origin: Int? = null,                // Whether the order is customer (0), firm (1) (retail/non-retail), and whether the order is from the designated liquidity provider of market (2) (retail/non-retail)
        orderRef: String? = null,           // Ein freier String mit dem man auf eine Order aus seinen Systemen referenzieren kann.
        transmit: Boolean = false,           // False bedeutet, dass die Order ins TWS gesendet wird, aber nicht liquid gestellt. Wenn ja wird es zum IB Server gesendet.
        parentId: Int = 0,                  // Falls die Order das Kind von einer anderen Order ist, dann mit dieser Id. Falls nicht 0.
        blockOrder: Boolean = false,
        sweepToFill: Boolean = false,         // Sobald der Sell/Buy-Preis dem Preis der Order entspricht, wird die Order ausgeführt.
        displaySize: Int = 0,               // Zu jeder Zeit, wieviele Kontrakte anzeigen? Falls 0 wird displaySize nicht benutzt.
        triggerMethod: Int = 0,                 // In welcher Situation soll ein Stop-Preis aktiviert werden?
        outsideRth: Boolean = false,
        hidden: Boolean = false,
        comboLegs: List<GeneratedPlaceOrderRequest.DataComboLegs> = listOf(),
        orderComboLegPrices: List<GeneratedPlaceOrderRequest.DataOrderComboLegPrices> = listOf(),
        smartComboRoutingParams: List<GeneratedPlaceOrderRequest.DataSmartComboRoutingParams> = listOf(),
        skip1: String? = null,
        discretionaryAmt: XBigNum? = null,
        goodAfterTime: String? = null,
        goodTillDate: String? = null,
        faGroup: String? = null,                       // Technical attributes
        faMethod: String? = null,                      // Technical attributes
        faPercentage: String? = null,                  // Technical attributes
        ffaProfile: String? = null,                    // Technical attributes
        modelCode: String? = null,                     // Technical attributes
        shortSaleSlot: Int = 0,
        designatedLocation: String? = null, // Gibt die Location an, von der geshortete Aktien kommen sollen.
        exemptCode: Int = -1,
        ocaType: Int  = 0,
        rule80A: String? = null,                       // Wie eine Order behandelt wird, die über einen Broker eines Mitarbeiters eines anderen Brokers läuft.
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
        scalePriceIncrement : XBigNum? = null,
        scalePriceAdjustValue: XBigNum? = null,
        scalePriceAdjustInterval: Int? = null,
        scaleProfitOffset: XBigNum? = null,
        scaleAutoReset: Boolean? = null,
        scaleInitPosition: Int? = null,
        scaleInitFillQty: Int? = null,
        scaleRandomPercent: Boolean? = null,
        scaleTable: String? = null,
        activeStartTime: String? = null, // for GTC orders
        activeStopTime: String? = null, // for GTC orders
        hedgeType: String? = null, // 'D', 'B', 'F', or 'P' (Delta, Beta, FX, or Pair) (for Pair only)
        hedgeParam: String? = null, // 'beta=X' value for beta hedge, 'ratio=Y' for pair hedge
        optOutSmartRouting: Boolean = false, // default is false
        clearingAccount: String? = null,
        clearingIntent: String? = null,
        notHeld: Boolean = false,
        deltaNeutralContract: Boolean = false,
        deltaNeutralContractConId: Int? = null,
        deltaNeutralContractDelta: XBigNum? = null,
        deltaNeutralContractPrice: XBigNum? = null,
        algoStrategy: String? = null,
        algoParams: List<GeneratedPlaceOrderRequest.DataAlgoParams> = listOf(),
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
        conditions: List<GeneratedPlaceOrderRequest.DataConditions> = listOf(),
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
        usePriceMgmtAlgo: String? = null, // CUSTOM
        duration: Int? = null,
        postToAts: Int? = null,
        autoCancelParent: Boolean = false,
        advancedErrorOverride: String? = null,
        manualOrderTime: String? = null,
        minTradeQty: String? = null, // MinTradeQty for algo orders
        minCompeteSize: String? = null, // Minimum Size to Compete for IBKRATS Orders
        competeAgainstBestOffset: String? = null,// CompeteAgainstBestOffset for IBKRATS Orders
        midOffsetAtWhole: String? = null, // MidOffsetAtWhole for IBKRATS Orders
        midOffsetAtHalf : String? = null, // MidOffsetAtHalf for IBKRATS Orders
    ) {
        // Every parameter is passed through by name and unchanged. This method adds no defaults or
        // validation beyond its own parameter defaults.
        val cmd = PlaceOrderCommand(
            orderId = orderId,
            contract = contract,
            secIdType = secIdType,
            secId = secId,
            action = action,
            totalQuantity = totalQuantity,
            orderType = orderType,
            lmtPrice = lmtPrice,
            auxPrice = auxPrice,
            tif = tif,
            ocaGroup = ocaGroup,
            account = account,
            openClose = openClose,
            origin = origin,
            orderRef = orderRef,
            transmit = transmit,
            parentId = parentId,
            blockOrder = blockOrder,
            sweepToFill = sweepToFill,
            displaySize = displaySize,
            triggerMethod = triggerMethod,
            outsideRth = outsideRth,
            hidden = hidden,
            comboLegs = comboLegs,
            orderComboLegPrices = orderComboLegPrices,
            smartComboRoutingParams = smartComboRoutingParams,
            skip1 = skip1,
            discretionaryAmt = discretionaryAmt,
            goodAfterTime = goodAfterTime,
            goodTillDate = goodTillDate,
            faGroup = faGroup,
            faMethod = faMethod,
            faPercentage = faPercentage,
            ffaProfile = ffaProfile,
            modelCode = modelCode,
            shortSaleSlot = shortSaleSlot,
            designatedLocation = designatedLocation,
            exemptCode = exemptCode,
            ocaType = ocaType,
            rule80A = rule80A,
            settlingFirm = settlingFirm,
            allOrNone = allOrNone,
            minQty = minQty,
            percentOffset = percentOffset,
            skip2 = skip2,
            skip3 = skip3,
            skip4 = skip4,
            auctionStrategy = auctionStrategy,
            startingPrice = startingPrice,
            stockRefPrice = stockRefPrice,
            delta = delta,
            stockRangeLower = stockRangeLower,
            stockRangeUpper = stockRangeUpper,
            overridePercentageConstraints = overridePercentageConstraints,
            volatility = volatility,
            volatilityType = volatilityType,
            deltaNeutralOrderType = deltaNeutralOrderType,
            deltaNeutralAuxPrice = deltaNeutralAuxPrice,
            deltaNeutralConId = deltaNeutralConId,
            deltaNeutralSettlingFirm = deltaNeutralSettlingFirm,
            deltaNeutralClearingAccount = deltaNeutralClearingAccount,
            deltaNeutralClearingIntent = deltaNeutralClearingIntent,
            deltaNeutralOpenClose = deltaNeutralOpenClose,
            deltaNeutralShortSale = deltaNeutralShortSale,
            deltaNeutralShortSaleSlot = deltaNeutralShortSaleSlot,
            deltaNeutralDesignatedLocation = deltaNeutralDesignatedLocation,
            continuousUpdate = continuousUpdate,
            referencePriceType = referencePriceType,
            trailStopPrice = trailStopPrice,
            trailingPercent = trailingPercent,
            scaleInitLevelSize = scaleInitLevelSize,
            scaleSubsLevelSize = scaleSubsLevelSize,
            scalePriceIncrement = scalePriceIncrement,
            scalePriceAdjustValue = scalePriceAdjustValue,
            scalePriceAdjustInterval = scalePriceAdjustInterval,
            scaleProfitOffset = scaleProfitOffset,
            scaleAutoReset = scaleAutoReset,
            scaleInitPosition = scaleInitPosition,
            scaleInitFillQty = scaleInitFillQty,
            scaleRandomPercent = scaleRandomPercent,
            scaleTable = scaleTable,
            activeStartTime = activeStartTime,
            activeStopTime = activeStopTime,
            hedgeType = hedgeType,
            hedgeParam = hedgeParam,
            optOutSmartRouting = optOutSmartRouting,
            clearingAccount = clearingAccount,
            clearingIntent = clearingIntent,
            notHeld = notHeld,
            deltaNeutralContract = deltaNeutralContract,
            deltaNeutralContractConId = deltaNeutralContractConId,
            deltaNeutralContractDelta = deltaNeutralContractDelta,
            deltaNeutralContractPrice = deltaNeutralContractPrice,
            algoStrategy = algoStrategy,
            algoParams = algoParams,
            algoId = algoId,
            whatIf = whatIf,
            orderMiscOptions = orderMiscOptions,
            solicited = solicited,
            randomizeSize = randomizeSize,
            randomizePrice = randomizePrice,
            referenceContractId = referenceContractId,
            isPeggedChangeAmountDecrease = isPeggedChangeAmountDecrease,
            peggedChangeAmount = peggedChangeAmount,
            referenceChangeAmount = referenceChangeAmount,
            referenceExchangeId = referenceExchangeId,
            conditions = conditions,
            conditionsIgnoreRth = conditionsIgnoreRth,
            conditionsCancelOrder = conditionsCancelOrder,
            adjustedOrderType = adjustedOrderType,
            triggerPrice = triggerPrice,
            lmtPriceOffset = lmtPriceOffset,
            adjustedStopPrice = adjustedStopPrice,
            adjustedStopLimitPrice = adjustedStopLimitPrice,
            adjustedTrailingAmount = adjustedTrailingAmount,
            adjustableTrailingUnit = adjustableTrailingUnit,
            extOperator = extOperator,
            softDollarTierName = softDollarTierName,
            softDollarTierValue = softDollarTierValue,
            cashQty = cashQty,
            mifid2DecisionMaker = mifid2DecisionMaker,
            mifid2DecisionAlgo = mifid2DecisionAlgo,
            mifid2ExecutionTrader = mifid2ExecutionTrader,
            mifid2ExecutionAlgo = mifid2ExecutionAlgo,
            dontUseAutoPriceForHedge = dontUseAutoPriceForHedge,
            isOmsContainer = isOmsContainer,
            discretionaryUpToLimitPrice = discretionaryUpToLimitPrice,
            usePriceMgmtAlgo = usePriceMgmtAlgo,
            duration = duration,
            postToAts = postToAts,
            autoCancelParent = autoCancelParent,
            advancedErrorOverride = advancedErrorOverride,
            manualOrderTime = manualOrderTime,
            minTradeQty = minTradeQty,
            minCompeteSize = minCompeteSize,
            competeAgainstBestOffset = competeAgainstBestOffset,
            midOffsetAtWhole = midOffsetAtWhole,
            midOffsetAtHalf = midOffsetAtHalf,
        )
        // The command's result is discarded, and this method returns Unit whether or not the order
        // was transmitted.
        executeCommand(cmd)
    }

    /**
     * `manualOrderCancelTime` is passed through as given; when it is null, no cancel time is sent
     * from here.
     */
    suspend fun cancelOrder(orderId: Int, manualOrderCancelTime: String? = null) {
        executeCommand(
            CancelOrderCommand(
                orderId, manualOrderCancelTime))
    }

    /**
     * Diese Methode finden Aktien, die den angegebenen Begriff entsprechen.
     * @param pattern Text, um einen Kontrakt zu suchen (Symbol, Name, ISIN).
     * @throws TwsRequestError
     * @throws BrokerUnavailableException wenn die TWS IB nicht erreicht.
     * */
    suspend fun matchingSymbols(pattern: String): List<SymbolSamplesResponse.ContractDescription> {
        // If the connection phase already reports a broken TWS-to-IB link, this throws before any
        // request is sent.
        requireBrokerLink()
        return try {
            executeCommand(MatchingSymbolsCommand(pattern))
        } catch (e: TwsRequestError) {
            // Only error code 10159 is turned into BrokerUnavailableException, and the original
            // error is kept as its cause. Every other TwsRequestError is rethrown unchanged.
            if (e.errorCode == BROKER_LINK_DEAD_CODE)
                // The message names the error code, so log readers can match it to the TWS error.
                throw BrokerUnavailableException("Die TWS erreicht IB nicht (Code $BROKER_LINK_DEAD_CODE) — Suche nicht möglich", e)
            throw e
        }
    }

    /**
     * Phase der TWS-Verbindung zu IB; standardmäßig `null`.
     */
    open val connectionPhase: ConnectionPhase? get() = null

    /**
     * Vorab-Sperre: ist die TWS-IB-Verbindung ausdrücklich getrennt, wird sofort eine sprechende Ausnahme geworfen.
     */
    private fun requireBrokerLink() {
        // Only the explicit BrokerDisconnected phase blocks the call. The default `null` phase and
        // every other phase let the request through.
        if (connectionPhase == ConnectionPhase.BrokerDisconnected)
            throw BrokerUnavailableException("Die TWS hat ihre Verbindung zu IB verloren — Kontraktdaten nicht abfragbar")
    }

    /**
     * Fragt die Contract Details zu [contract] ab.
     * */
    suspend fun contractDetails(
        contract: IContract, // Wenn der Kontrakt auf eine Conid vorhanden ist, dann werden alle anderen Felder ignoriert.
        includeExpired: Boolean? = null,
        secIdType: String? = null,
        secId: String? = null,
        issuerId: String? = null,
    ): List<ContractDetailsResponse> {
        // Ohne Broker-Link den Befehl gar nicht erst abschicken.
        requireBrokerLink()
        val cmd = ContractDetailsCommand(
            contract = contract,
            includeExpired = includeExpired,
            secIdType = secIdType,
            secId = secId,
            issuerId = issuerId,
        )

        // `toList()` suspends until the command's flow completes, so the whole answer is gathered
        // before anything is returned.
        val result = executeCommand(cmd).toList()

        // Leere Antwort: prüfen, ob der Broker-Link inzwischen getrennt ist.
        if (result.isEmpty()) {
            // An empty answer can mean that the link dropped while the request was running, so the
            // phase is checked again. If the link still looks fine, an empty list is returned as a
            // genuine "nothing matched".
            requireBrokerLink()
        }

        return  result
    }

    /**
     * Gibt genau eine Instanz von ContractDetails zurück, die auf [contract] und den übergebenen parametern passt.
     * Falls mehrere Kontrakte das tun, wird die Instanz mit der Börse "SMART" ausgewählt, sonst die erste.
     * @throws IllegalStateException wenn TWS nicht mit dem Contract-Server verbunden ist.
     * */
    suspend fun fetchSingleContractDetailsOrNull(
        contract: IContract,
        includeExpired: Boolean? = null,
        secIdType: String? = null,
        secId: String? = null,
        issuerId: String? = null,
    ): ContractDetailsResponse? {
        // A null state counts the same as not connected. Both throw before contractDetails is
        // called.
        if (state?.secDefConnected != true)
            throw IllegalStateException("ContractDetails not available. TWS not connected.")

        val allContractMatches = contractDetails(
            contract = contract,
            includeExpired = includeExpired,
            secIdType = secIdType,
            secId = secId,
            issuerId = issuerId,
        )

        // With several matches, the entry whose exchange is exactly "SMART" wins. Failing that,
        // the first entry in response order is used. For example, with matches on NASDAQ and
        // SMART, the SMART entry is returned.
        return when (allContractMatches.size) {
            0 -> null
            // With exactly one match, that entry is returned even if its exchange is not "SMART".
            1 -> allContractMatches.first()
            else -> allContractMatches.firstOrNull { it.exchange == "SMART" }
                ?: allContractMatches.first()
        }
    }


    /**
     * This behaves like fetchSingleContractDetailsOrNull, except that "no match" becomes
     * NoSuchElementException. The IllegalStateException for a missing contract-server connection
     * still passes through.
     */
    suspend fun fetchSingleContractDetails(
        contract: IContract,
        includeExpired: Boolean? = null,
        secIdType: String? = null,
        secId: String? = null,
        issuerId: String? = null,
    ): ContractDetailsResponse =
        fetchSingleContractDetailsOrNull(
            contract = contract,
            includeExpired = includeExpired,
            secIdType = secIdType,
            secId = secId,
            issuerId = issuerId,
        ) ?: throw NoSuchElementException("Keine Contract Details für $contract gefunden")

    /**
     * ## From the IB TWS API documentation:
     * Requests contract information.
     * This method will provide all the contracts matching the contract provided. It can also be used to retrieve complete options and futures chains. This information will be returned at one time, all the contracts that match the specified contract will be returned.
     * Pay attention that by default, requesting contract details will NOT return expired contracts.
     * */
    suspend fun contractDetailsAsFlow(
        contract: IContract, // Wenn der Kontrakt auf eine Conid vorhanden ist, dann werden alle anderen Felder ignoriert.
        includeExpired: Boolean? = null,
        secIdType: String? = null,
        secId: String? = null,
        issuerId: String? = null,
    ): Flow<ContractDetailsResponse> {
        // Unlike contractDetails, this variant does not check the broker link before or after the
        // request. The results arrive lazily as a flow.
        val cmd = ContractDetailsCommand(
            contract = contract,
            includeExpired = includeExpired,
            secIdType = secIdType,
            secId = secId,
            issuerId = issuerId,
        )

        return executeCommand(cmd)
    }

    /**
     * Requests details about a given market rule
     * The market rule IDs can be obtained by invoking reqContractDetails on a particular contract. The returned market rule ID list will provide the market rule ID for the instrument in the correspond valid exchange list in contractDetails
     * */
    suspend fun marketRules(marketRuleId: Int): MarketRuleResponse =
        executeCommand(
            MarketRuleCommand(
                marketRuleId
            )
        )

    /////////////
    /// API 2 ///
    /////////////

    /**
     * Setzt den Market Data Type.
     * */
    suspend fun marketDataType(marketDataType: MarketDataType) {
        // The setting is sent once and applies to later market data requests on this connection.
        // Nothing is returned.
        executeCommand(MarketDataTypeCommand(marketDataType))
    }

    /**
     * Liefert die Handelszeiten von [contract] im Zeitraum [duration] bis [endDateTime].
     * */
    suspend fun getHistoricalTradingTimes(
        contract: IContract,
        includeExpired: Boolean? = null,
        endDateTime: Instant? = null,
        duration: TimePeriod,
    ): HistoricalSchedule =
        executeCommand(HistoricalScheduleCommand(contract, includeExpired, endDateTime, duration))

    /////////////
    /// API 4 ///
    /////////////

    /**
     * ## From the IB TWS API documentation:
     * When invoked, account numbers, associated FA child accounts and all models under each account (for financial advisor) are returned.
     * */
    suspend fun managedAccounts(): List<String> =
        executeCommand(ManagedAccountsCommand)

    /**
     * Man kann sich nicht mehrmals gleichzeitig zu einem Account die Updates anhören. Das cancelt sich nämlich gegenseitig.
     * Deswegen sperrt [subscribeAccountUpdates] diesen Mutex, solange der Flow noch läuft.
     */
    val accountUpdatesInExecution: Mutex =
        Mutex()
    /**
     * Subscribes to a specific account's information and portfolio.
     */
    suspend fun subscribeAccountUpdates(account: String? = null): Flow<AccountUpdatesCommand.FlowItem> {
        // `tryLock` does not suspend, so a second call while a subscription is still active fails
        // at once instead of waiting. Two concurrent account subscriptions would cancel each
        // other.
        if (!accountUpdatesInExecution.tryLock())
            throw IllegalStateException("subscribeAccountUpdates(…) darf nur einmal gestartet werden, solange der Flow noch aktiv ist. Ein zweiter Aufruf würde eine vorhandene Subscription canceln.")

        // The lock is released when starting the command fails, or when the returned flow
        // finishes, whether it completes, is cancelled or fails. Until a collector has run that
        // flow to its end, further calls keep throwing.
        return try {
            executeCommand(AccountUpdatesCommand(account)).onCompletion {
                accountUpdatesInExecution.unlock()
            }
        } catch (e: Throwable) {
            accountUpdatesInExecution.unlock()
            throw e
        }
    }

    /**
     * Subscribes to account updates for several accounts.
     * */
    suspend fun subscribeAccountUpdatesMulti(accounts: Array<String>): Flow<AccountUpdatesMultiCommand.FlowItem> =
        executeCommand(AccountUpdatesMultiCommand(*accounts))

    /**
     * This is returned as a flow and not as a list, so callers decide how long to collect.
     */
    suspend fun allOrderAndExecutions(): Flow<AllOrderAndExecutionsCommand.FlowItem> =
        executeCommand(AllOrderAndExecutionsCommand)


    /**
     * Liefert die initial gesendeten Positionen aller zugänglichen Accounts.
     * Wrapper zu [listenPositions].
     * */
    suspend fun positions(): List<PositionResponse> =
        listenPositions().filterIsInstance<ListenForPositionsCommand.Initial>().first().initial

    /**
     * Subscribes to position updates for all accessible accounts. All positions sent initially, and then only updates as positions change
     * */
    suspend fun listenPositions(): Flow<ListenForPositionsCommand.FlowItem> =
        executeCommand(ListenForPositionsCommand)

    /**
     * Without a modelCode the subscription covers the account as a whole.
     */
    suspend fun subscribePnL(account: String, modelCode: String? = null): Flow<PnLCommand.Result> =
        executeCommand(PnLCommand(account, modelCode))

    /**
     * PnLSingleCommand takes its arguments in the order account, modelCode, conId, which differs
     * from this method's parameter order. The positional call has to keep that order.
     */
    suspend fun subscribePnLSingle(account: String, conId: Int, modelCode: String? = null): Flow<PnLSingleCommand.Result> =
        executeCommand(PnLSingleCommand(account, modelCode, conId))


    /////////////
    /// API 5 ///
    /////////////

    suspend fun getHistoricalBidAskTicks(
        contract: IContract,
        startDateTime: Instant?, // Entweder Zeiten oder [numberOfTicks], den oder die anderen Parameter müssen leer sein.
        endDateTime: Instant?, // Seconds bzw Milliseconds werden ignoriert!
        numberOfTicks: Int = 1000, // Wenn (!tradingHoursOnly) ab [start] bis maximal [start+24h]. Wenn tradingHoursOnly, ab [start] bis maximal [end].
        useRTH: Boolean = false,
        ignoreSize: Boolean = false, // Auch irrelevanten Daten ausgeben? (Wenn size = 0)
    ): List<GetHistoricalBidAskTicksCommand.BidAskTick> = executeCommand(
        GetHistoricalBidAskTicksCommand(
        contract = contract,
        startDateTime = startDateTime,
        endDateTime = endDateTime,
        numberOfTicks = numberOfTicks,
        useRTH = useRTH,
        ignoreSize = ignoreSize,
    ))

    /**
     * Holt die Zwischenpunkte zwischen Bid- und Ask-Preisen ab.
     */
    suspend fun getHistoricalMidPointTicks(
        contract: IContract,
        startDateTime: Instant?, // Entweder Zeiten oder [numberOfTicks], den oder die anderen Parameter müssen leer sein.
        endDateTime: Instant?,
        numberOfTicks: Int = 1000,
        useRTH: Boolean = false,
    ): List<GetHistoricalMidPointTicksCommand.MidPointTick> =
        executeCommand(
            GetHistoricalMidPointTicksCommand(
                contract = contract,
                startDateTime = startDateTime,
                endDateTime = endDateTime,
                numberOfTicks = numberOfTicks,
                useRTH = useRTH,
            ))

    /**
     * Holt alle Trade-Daten ab.
     */
    suspend fun getHistoricalTradeTicks(
        contract: IContract,
        startDateTime: Instant?, // Entweder Zeiten oder [numberOfTicks], den oder die anderen Parameter müssen leer sein.
        endDateTime: Instant?,
        numberOfTicks: Int = 1000,
        useRTH: Boolean = false,
    ): List<GetHistoricalTradeTicksCommand.TradeTick> =
        executeCommand(
            GetHistoricalTradeTicksCommand(
                contract = contract,
                startDateTime = startDateTime,
                endDateTime = endDateTime,
                numberOfTicks = numberOfTicks,
                useRTH = useRTH,
            ))

    /**
     * With a null `futFopExchange`, the exchange filter is left to the command's default.
     */
    suspend fun optionParams(underlying: IContract, futFopExchange: String? = null): List<SecurityDefinitionOptionalParameterResponse> =
        executeCommand(
            OptionParametersCommand(
                underlying, futFopExchange
            ))

    //////////////
    /// Health ///
    //////////////

    abstract var state: TwsCommunicationState?

    /** TWS-Fehlercode für eine tote Broker-Verbindung. */
    protected val BROKER_LINK_DEAD_CODE = 10159
}
