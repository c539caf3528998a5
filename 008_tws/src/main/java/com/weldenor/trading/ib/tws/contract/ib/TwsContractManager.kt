/*
 * Implements the contract-manager interface on top of a TWS connection, reusing the contract
 * lookup and connection handling inherited from TwsContractCatalog. Each market-data query obtains
 * a connection through useConnection with the MARKET_DATA purpose and either runs a prepared block
 * or a local lambda. The deprecated candle method resolves contract details, maps the requested
 * candle duration to a TWS bar size and derives a lookback period. With an end time it requests
 * bars once; without one it keeps a bar subscription open, and it turns each bar into a Candle
 * scaled by the contract's price magnifier. The order, price and portfolio helpers are all built
 * around this same instance, and close shuts down the order helper before the inherited cleanup.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.atStartOfDayIn
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.cache.CacheStoreFactory
import com.weldenor.trading.common.contract.Candle
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.IContractManager
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.IPortfolioManager
import com.weldenor.trading.common.contract.IPriceManager
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OptionChainDef
import com.weldenor.trading.common.contract.Position
import com.weldenor.trading.common.contract.PositionsReport
import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.contract.PriceWithGreeks
import com.weldenor.trading.common.contract.chain.PriceXBigNumOptionChain
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.type.Bar
import com.weldenor.trading.ib.tws.api.type.BarSize
import com.weldenor.trading.ib.tws.api.type.TimePeriod
import com.weldenor.trading.ib.tws.api.type.WhatToShow
import com.weldenor.trading.ib.tws.order.TwsOrderManager
import com.weldenor.trading.ib.tws.price.TwsPriceManager
import com.weldenor.trading.ib.tws.price.ch.toSingleContractTickData
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus

class TwsContractManager(
        connectionProvider: ITwsConnectionProvider,
        cacheStores: CacheStoreFactory = CacheStoreFactory.InMemory,
        coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : TwsContractCatalog(connectionProvider, cacheStores, coroutineContext), IContractManager {

    /**
     * The order, price and portfolio helpers each receive this manager as their source, so their
     * requests go through the same catalog and connection provider.
     */
    private val orderManager = TwsOrderManager(this)
    override val prices: IPriceManager = TwsPriceManager(this)
    val portfolio: IPortfolioManager = TwsPortfolioManager(this)

    /**
     * Convenience constructor that wraps a single existing TwsConnection in a
     * TwsConnectionProvider, so every purpose is served by that one connection object.
     */
    constructor(
            con: TwsConnection,
            cacheStores: CacheStoreFactory = CacheStoreFactory.InMemory,
            coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
    ) : this(TwsConnectionProvider(con), cacheStores, coroutineContext)

    override fun getOrders(): IOrderManager = orderManager

    /**
     * The order helper is closed first, then the inherited close runs.
     */
    override fun close() {
        orderManager.close()
        super.close()
    }

    /**
     * The work is built by getPriceBlock and run on a connection obtained for MARKET_DATA;
     * whatever that block returns, null included, is passed straight back.
     */
    override suspend fun getPrice(contract: Contract, timestamp: Instant?, timeout: Duration): Price? =
            useConnection(TwsPurpose.MARKET_DATA, getPriceBlock(timestamp, contract, this, timeout))

    /**
     * Same pattern as getPrice, but the block yields a pair of prices, bid and ask, or null.
     */
    override suspend fun getBidAskPrice(
            contract: Contract,
            timestamp: Instant?,
            timeout: Duration
    ): Pair<Price, Price>? =
            useConnection(
                    TwsPurpose.MARKET_DATA,
                    getBidAskPriceBlock(timestamp, contract, this, timeout)
            )

    override suspend fun getPriceOptionChain(chainDef: OptionChainDef, timestamp: Instant?): PriceXBigNumOptionChain? {
        TODO("Not yet implemented")
    }

    override suspend fun getPriceOptionChains(
        chainDef: OptionChainDef,
        from: Instant?,
        to: Instant?
    ): Flow<PriceXBigNumOptionChain>? {
        TODO("Not yet implemented")
    }

    /**
     * Runs the options block on a MARKET_DATA connection; the result is taken from
     * getPriceWithGreeksBlock unchanged.
     */
    override suspend fun getPriceWithGreeks(
            option: Option,
            timestamp: Instant?,
            timeout: Duration
    ): PriceWithGreeks? =
            useConnection(
                    TwsPurpose.MARKET_DATA,
                    getPriceWithGreeksBlock(timestamp, this, option, timeout)
            )

    override suspend fun getPricesWithGreeks(
            contract: Contract,
            from: Instant?,
            to: Instant?
    ): Flow<PriceWithGreeks>? =
            useConnection(TwsPurpose.MARKET_DATA, getPricesWithGreeksBlock(contract, from, to))

    /**
     * Contract details are resolved before the market-data request, because the subscription needs
     * the TWS form of the contract.
     */
    override suspend fun getPrices(contract: Contract, from: Instant?, to: Instant?): Flow<Price>? =
            useConnection(TwsPurpose.MARKET_DATA) { con ->
                val twsContract = fetchContractDetails(contract)

                // The tick stream is converted to per-contract tick data, and only Price entries
                // that have a timestamp and belong to the requested contract are passed on.
                con.marketData(twsContract, genericTickList = listOf("232"))
                        .toSingleContractTickData(contract)
                        .filterIsInstance<Price>()
                        .filter { it.timestamp != null }
                        .filter { it.contract == contract }
                        .map { it }
            }

    /**
     * @deprecated Kerzen kommen aus der Kursrolle:
     * [com.weldenor.trading.common.contract.IPriceManager.getCandles] (endlicher Zeitraum)
     * bzw. [com.weldenor.trading.common.contract.IPriceManager.candleFlow] (mitlaufend, früher
     * `to = null`). Semantik siehe dort.
     */
    @Deprecated(
        "Kerzen kommen aus der Kursrolle: IPriceManager.getCandles (endlicher " +
            "Zeitraum) bzw. IPriceManager.candleFlow (mitlaufend, früher to = null). " +
            "Semantik siehe dort."
    )
    /**
     * require throws IllegalArgumentException when from is null, and it does so inside the
     * connection block, before any flow is built.
     */
    override suspend fun getOHLCCandles(
            contract: Contract,
            candleSize: Duration,
            from: Instant?,
            to: Instant?,
            rthOnly: Boolean
    ): Flow<Candle>? =
            useConnection { con ->
                require(from != null)

                // The flow is cold, so the contract lookup and the bar request run again on every
                // collection, not when this method returns.
                flow {
                    val ibcontract = fetchContractDetails(contract)
                    // A magnifier of null, 1 or less becomes null, which leaves prices unscaled;
                    // with a magnifier of 100, a bar close of 250 becomes 2.5.
                    val magnifier =
                            ibcontract.priceMagnifier?.takeUnless { it <= 1 }?.toXBigNum()
                    // Only exact durations are accepted; for example 45.seconds reaches the else
                    // branch and throws IllegalStateException when the flow is collected. 7.days
                    // maps to weekly bars and 30.days to monthly bars.
                    val barSize =
                            when (candleSize) {
                                1.seconds -> BarSize._1_secs
                                5.seconds -> BarSize._5_secs
                                10.seconds -> BarSize._10_secs
                                15.seconds -> BarSize._15_secs
                                30.seconds -> BarSize._30_secs
                                1.minutes -> BarSize._1_min
                                2.minutes -> BarSize._2_mins
                                3.minutes -> BarSize._3_mins
                                5.minutes -> BarSize._5_mins
                                10.minutes -> BarSize._10_mins
                                15.minutes -> BarSize._15_mins
                                20.minutes -> BarSize._20_mins
                                30.minutes -> BarSize._30_mins
                                1.hours -> BarSize._1_hour
                                2.hours -> BarSize._2_hours
                                3.hours -> BarSize._3_hours
                                4.hours -> BarSize._4_hours
                                8.hours -> BarSize._8_hours
                                1.days -> BarSize._1_day
                                7.days -> BarSize._1_week
                                30.days -> BarSize._1_month
                                else -> error("bar size not supported")
                            }

                    // A missing end time is replaced by the current time, but only when computing
                    // the lookback span; to itself stays null to choose the streaming branch
                    // below.
                    val end = to ?: now()
                    val span = end - from
                    // The span is truncated to whole units, and the +1 makes sure the lookback
                    // still reaches from. A span of 2 hours gives 7201 seconds, and a span of 3.5
                    // days gives 4 days.
                    val timeBack =
                            if (span < 1.days) {
                                TimePeriod.seconds(span.inWholeSeconds.toInt() + 1)
                            } else {
                                TimePeriod.days(span.inWholeDays.toInt() + 1)
                            }

                    // Daily and larger bars are requested on New York day boundaries.
                    val fromTwsAdjusted  = if(candleSize < 1.days) from else from.atStartOfDayIn(newYorkTimezone)
                    // For daily and larger bars, the end is moved to the start of the next New
                    // York day. With to at 15:00 New York time, it becomes midnight at the end of
                    // that date, so that day's bar stays inside the half-open range below.
                    val toTwsAdjusted = if(candleSize < 1.days) to else to?.plus(1, DateTimeUnit.DAY, newYorkTimezone)
                        ?.atStartOfDayIn(newYorkTimezone)

                    // With no end time, bars come from an ongoing subscription. Bars that start
                    // before the adjusted from are dropped, and the flow keeps emitting for as
                    // long as the subscription produces bars.
                    if (toTwsAdjusted == null) {
                        con.subscribeHistoricalBars(
                                        ibcontract,
                                        null,
                                        null,
                                        barSize,
                                        timeBack,
                                        rthOnly,
                                        WhatToShow.TRADES,
                                        1,
                                        true,
                                        null
                                )
                                .filter { it.getTimestamp(newYorkTimezone) >= fromTwsAdjusted }
                                .collect { bar -> emit(bar.toCandle(contract, candleSize, magnifier)) }
                    } else {
                        // With an end time, the bars are fetched in one request that ends at the
                        // adjusted end and reaches back by the computed lookback.
                        val result =
                                con.getHistoricalBars(
                                        ibcontract,
                                        null,
                                        toTwsAdjusted,
                                        barSize,
                                        timeBack,
                                        rthOnly,
                                        WhatToShow.TRADES
                                )

                        // Only bars whose New York start time lies in the half-open range from the
                        // adjusted from to the adjusted end are kept, so a bar starting exactly at
                        // the end is excluded.
                        result.bars
                                .filter {
                                    (fromTwsAdjusted..<toTwsAdjusted).contains( it.getTimestamp(newYorkTimezone))
                                }
                                .forEach { bar -> emit(bar.toCandle(contract, candleSize, magnifier)) }
                    }
                }
            }

    /**
     * The candle starts at the bar's New York timestamp and ends candleSize later. For monthly
     * bars that is 30 days, not a calendar month. The open, high, low and close are divided by the
     * magnifier when one is set, and the volume is not changed.
     */
    private fun Bar.toCandle(contract: Contract, candleSize: Duration, magnifier: XBigNum?): Candle {
        // A null price stays null, and a price is returned unchanged when there is no magnifier.
        fun XBigNum?.norm() =
            magnifier?.let { this?.div(it) } ?: this

        val start = getTimestamp(newYorkTimezone)
        return Candle(
                contract,
                candleSize,
                start,
                start.plus(candleSize),
                open.norm(),
                high.norm(),
                low.norm(),
                close.norm(),
                volume
        )
    }

    /**
     * @deprecated Kerzen kommen aus der Kursrolle:
     * [com.weldenor.trading.common.contract.IPriceManager.getCandles] (endlicher Zeitraum)
     * bzw. [com.weldenor.trading.common.contract.IPriceManager.candleFlow] (mitlaufend, früher
     * `to = null`). Semantik siehe dort.
     */
    @Deprecated(
        "Kerzen kommen aus der Kursrolle: IPriceManager.getCandles (endlicher " +
            "Zeitraum) bzw. IPriceManager.candleFlow (mitlaufend, früher to = null). " +
            "Semantik siehe dort."
    )
    /**
     * This overload hands all of its arguments to getOHLCCandlesBlock. Like the from/to overload,
     * it calls useConnection without a purpose argument.
     */
    override suspend fun getOHLCCandles(
            contract: Contract,
            candleSize: Duration,
            timePeriod: Duration,
            to: Instant?,
            rthOnly: Boolean
    ): Flow<Candle>? =
            useConnection(getOHLCCandlesBlock(contract, candleSize, timePeriod, to, rthOnly))

    /**
     * A null accountId is passed on to the portfolio helper as is, so its meaning is decided
     * there.
     */
    suspend fun getPositionsReport(accountId: String? = null): PositionsReport =
            portfolio.getPositionsReport(accountId)

    /** @deprecated getPositionsReport verwenden; kann unaufgelöste Positionen auslassen */
    @Deprecated(
            "getPositionsReport verwenden; kann unaufgelöste Positionen auslassen"
    )
    /**
     * Returns only the positions list of the report and drops the rest of it.
     */
    suspend fun getPositions(accountId: String? = null): List<Position> =
            getPositionsReport(accountId).positions
}
