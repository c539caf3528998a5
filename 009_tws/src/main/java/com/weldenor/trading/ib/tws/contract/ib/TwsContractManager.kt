package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.OHLCV
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.IContractManager
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.IPortfolioManager
import com.weldenor.trading.common.contract.IPriceManager
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OptionChainDef
import com.weldenor.trading.common.contract.Position
import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.contract.PriceType
import com.weldenor.trading.common.contract.PriceWithGreeks
import com.weldenor.trading.common.contract.chain.OHLCOptionChain
import com.weldenor.trading.common.contract.chain.PriceXBigNumOptionChain
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.type.Bar
import com.weldenor.trading.ib.tws.api.type.TickType
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.order.TwsOrderManager
import com.weldenor.trading.ib.tws.price.TwsPriceManager
import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow
import com.weldenor.trading.ib.tws.price.ch.isUseful
import com.weldenor.trading.ib.tws.price.ch.toSingleContractTickData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * Instructed ContractManager defining all functions that can be called by instructing a contract
 */
class TwsContractManager constructor(
    connectionProvider: ITwsConnectionProvider,
    cachePolicy: CachePolicy = CachePolicy.InMemory,
    coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : TwsContractCatalog(connectionProvider, cachePolicy ,coroutineContext), IContractManager {
    /**
     * Sub-managers receive this instance and are built during construction, so they must not rely
     * on state initialised later in this class.
     */
    private val orderManager = TwsOrderManager(this)
    override val prices: IPriceManager = TwsPriceManager(this)
    val portfolio: IPortfolioManager = TwsPortfolioManager(this)
    constructor(
        con: TwsConnection,
        cachePolicy: CachePolicy = CachePolicy.InMemory,
        coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
    ): this(TwsConnectionProvider(con), cachePolicy, coroutineContext)

    override val orders: IOrderManager get() = orderManager

    /**
     * The order manager is closed before the catalog so it stops while the connections it uses are
     * still open.
     */
    override fun close() {
        orderManager.close()
        super<TwsContractCatalog>.close()
    }

    /**
     * Returns price of instructed contract.
     *
     * @param timeout of query to TWS
     */
    override suspend fun getPrice(
        contract: Contract,
        timestamp: Instant?,
        timeout: Duration
    ): Price = useConnection(TwsPurpose.MARKET_DATA) { con ->
        val details = fetchContractDetails(contract)
        withTimeout(timeout) {
            // Only the first price tick is taken; withTimeout cancels the market data collection
            // and throws if none arrives within the timeout.
            con.marketData(details).toSingleContractTickData(contract)
                .filterIsInstance<IChMarketDataFlow.PriceTickData>()
                .map { Price(now(), it.price, PriceType.FAIR) }
                .first()
        }
    }

    /**
     * Returns bid and ask price of the instructed contract.
     *
     * @param timeout of query to TWS
     */
    override suspend fun getBidAskPrice(
        contract: Contract,
        timestamp: Instant?,
        timeout: Duration
    ): Pair<Price, Price> = useConnection(TwsPurpose.MARKET_DATA) { con ->
        var bid: Price? = null
        // Captured and mutated inside onEach and read by the first predicate; both run
        // sequentially in the collecting coroutine, so no synchronisation is needed.
        var ask: Price? = null
        val details = fetchContractDetails(contract)
        withTimeout(timeout) {
            con.marketData(details).toSingleContractTickData(contract)
                .filterIsInstance<IChMarketDataFlow.PriceTickData>()
                .filter { it.tickType == TickType.BID || it.tickType == TickType.ASK }
                .onEach {
                    when (it.tickType) {
                        // Bid and ask may arrive in either order and repeat; each tick overwrites
                        // the stored side, so the pair holds the latest value of each when the
                        // second side first appears.
                        TickType.BID -> bid = Price(timestamp = now(), it.price, PriceType.BID)
                        TickType.ASK -> ask = Price(timestamp = now(), it.price, PriceType.ASK)
                        else -> throw IllegalStateException("caught by filter")
                    }
                }
                // completes as soon as both sides have been received
                .first { bid != null && ask != null }
        }
        // Both are non-null here because the first call above returns only once its predicate sees
        // bid and ask set; on timeout withTimeout throws before this line.
        bid!! to ask!!
    }

    override suspend fun getPriceWithGreeks(
        option: Option,
        timestamp: Instant?,
        timeout: Duration
    ): PriceWithGreeks = useConnection(TwsPurpose.MARKET_DATA) { con ->
        val details = fetchContractDetails(option)
        withTimeout(timeout) {
            // Waits for the first tick that already carries greeks; plain price ticks are skipped,
            // so a timeout is thrown if the feed never delivers greeks.
            con.marketData(details).toSingleContractTickData(option)
                .filterIsInstance<PriceWithGreeks>()
                .first()
        }
    }

    override suspend fun getPricesWithGreeks(
        contract: Contract,
        from: Instant?,
        to: Instant?
    ): Flow<PriceWithGreeks> = useConnection(TwsPurpose.MARKET_DATA) {
        emptyFlow()
    }

    /**
     * Returns a flow of the prices of the instructed contract streamed from TWS market data.
     */
    override suspend fun getPrices(
        contract: Contract,
        from: Instant?,
        to: Instant?
    ): Flow<Price> = useConnection(TwsPurpose.MARKET_DATA) { con ->
        val details = fetchContractDetails(contract)
        val tickTypes = listOf("232")
        // The generic tick list asks TWS for additional tick types beyond the default set; the
        // result is filtered to useful ticks for exactly this contract.
        con.marketData(details, genericTicks = tickTypes).toSingleContractTickData(contract).filterIsInstance<IChMarketDataFlow.PriceTickData>().filter {
            it.isUseful()
        }.filter { it.contract == contract }.map { twsTickData ->
            Price(
                timestamp = twsTickData.timestamp,
                price = twsTickData.price,
                type = PriceType.FAIR
            )
        }
    }

    /**
     * Retrieve candles from IB TWS.
     *
     * @param contract Contract to retrieve candles for.
     * @param candleSize Size of the candles, e.g. 5min.
     * @param from Defines candles newer than this point of time.
     * @param to Defines candles older than this point of time.
     * @param rthOnly If true only prices in regular-trading-hours are provided.
     *
     * @return Flow of candles matching the search query provided.
     */
    @Deprecated("Kerzen kommen aus der Kursrolle: IPriceManager.getCandles (endlicher Zeitraum) bzw. " +
            "IPriceManager.candleFlow (mitlaufend, früher to = null). Semantik siehe dort.")
    override suspend fun getOHLCCandles(
        contract: Contract, candleSize: Duration,
        from: Instant?, to: Instant?, rthOnly: Boolean
    ): Flow<OHLCV> = useConnection {
        // With from set the span runs from it to to, or to now when to is null; e.g. from 09:30,
        // to 10:00 gives 30 minutes. Without from only one candle length is requested.
        val timePeriod = if (from != null) (to ?: now()) - from else candleSize
        // Qualified with this@TwsContractManager so the call resolves to the overload taking a
        // Duration period rather than recursing into this one.
        this@TwsContractManager.getOHLCCandles(contract, candleSize, timePeriod, to, rthOnly)
    }


    /**
     * Utility to convert Bar into Candle.
     *
     * @param contract Contract related to the bar.
     * @param candleSize Size the candle needs to be.
     * @param magnifier Divisor applied to the prices, if any.
     *
     * @return Candle - Resulting Candle object.
     */
    private fun Bar.toCandle(contract: Contract, candleSize: Duration, magnifier: XBigNum?): OHLCV {
        // The bar time is read in the New York time zone; the close time is the open time plus one
        // candle size, e.g. 09:30 plus 5min gives 09:35.
        val openTime = getTimestamp(newYorkTimezone)
        val closeTime = openTime.plus(candleSize)
        return OHLCV(
            contract,
            candleSize,
            openTime,
            closeTime,
            normalize(open, magnifier),
            normalize(high, magnifier),
            normalize(low, magnifier),
            normalize(close, magnifier),
            volume
        )
    }

    /**
     * Gets OHLC candles for instructed contract for timePeriod preceding [to].
     * The acquisition of the candles is triggered by the start of the flow.
     *
     * @param contract Instructed ticker to OHLC candle for.
     * @param candleSize Interval for a single candle.
     * @param timePeriod Period the candles shall be acquired for
     * @param to instructs the end of the instructed time period.
     * @param rthOnly Instructs whether the OHLC candles shall be based on regular trading hours.
     *
     * @return Flow of OHLC candles acquired for instructed period of time.
     */
    @Deprecated("Kerzen kommen aus der Kursrolle: IPriceManager.getCandles (endlicher Zeitraum) bzw. " +
            "IPriceManager.candleFlow (mitlaufend, früher to = null). Semantik siehe dort.")
    override suspend fun getOHLCCandles(
        contract: Contract, candleSize: Duration,
        timePeriod: Duration,
        to: Instant?,
        rthOnly: Boolean
    ): Flow<OHLCV> = useConnection() { con ->
        flow {
            // Runs inside the flow builder, so contract details and historical data are only
            // fetched when the flow is collected, not when this method returns.
            val details = fetchContractDetails(contract)
            con.historicalData(details, candleSize, timePeriod, to, rthOnly).forEach { bar ->
                emit(bar.toCandle(contract, candleSize, null))
            }
        }
    }

    /**
     * Returns positions for instructed account id
     *
     * @param accountId: Account to get positions for.
     *
     * @return List of positions.
     */
    suspend fun getPositions(accountId: String? = null): List<Position> =
        portfolio.getPositions(accountId)

    override suspend fun getPriceOptionChain(
        chainDef: OptionChainDef,
        timestamp: Instant?
    ): PriceXBigNumOptionChain {
        TODO("Not yet implemented")
    }

    override suspend fun getPriceOptionChains(
        chainDef: OptionChainDef,
        from: Instant?,
        to: Instant?
    ): Flow<PriceXBigNumOptionChain> {
        TODO("Not yet implemented")
    }

    override suspend fun getOHLCCandleOptionChain(
        chainDef: OptionChainDef,
        timestamp: Instant?
    ): OHLCOptionChain {
        TODO("Not yet implemented")
    }

    override suspend fun getOHLCCandleOptionChains(
        chainDef: OptionChainDef,
        from: Instant?,
        to: Instant?
    ): Flow<OHLCOptionChain> {
        TODO("Not yet implemented")
    }

    /**
     * Divides by the magnifier only when both values are present; a null price stays null and a
     * null magnifier leaves the price unchanged.
     */
    private fun normalize(value: XBigNum?, magnifier: XBigNum?)
    : XBigNum?  = if(value!=null&&magnifier!=null) value / magnifier else value
}
