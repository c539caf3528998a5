package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.Flow

/**
 * Price Manager interface composable with [IContractManager].
 */
interface IPriceManager {

    // ── Index/Market Prices ──

    /**
     * Get index price.
     * @param index Index to price
     * @param timeout Maximum time to wait for data
     */
    suspend fun getIndexPrice(index: Index, timeout: Duration = 5.seconds): MarketPrice?

    /**
     * Get index prior close price (previous day's settlement).
     */
    suspend fun getIndexPriorClose(index: Index, timeout: Duration = 5.seconds): XBigNum?

    /**
     * Get index market data close (current day's close).
     */
    suspend fun getIndexClose(index: Index, timeout: Duration = 5.seconds): XBigNum?

    /**
     * Get high/low price range.
     */
    suspend fun getIndexHighLow(index: Index, timeout: Duration = 5.seconds): IndexHighLow?

    /**
     * Get open price.
     */
    suspend fun getIndexOpen(index: Index, timeout: Duration = 5.seconds): XBigNum?

    /**
     * Get stock price.
     */
    suspend fun getStockPrice(stock: Stock, timeout: Duration = 5.seconds): MarketPrice?

    /**
     * Get underlying price flow (unified for stocks, futures, indices).
     */
    fun getUnderlyingPriceFlow(underlying: Underlying): Flow<MarketPrice>

    /**
     * Get option price.
     */
    suspend fun getOptionPrice(option: Option, timeout: Duration = 5.seconds): MarketPrice?

    // ── Streaming ──

    fun getOptionPriceFlow(option: Option): Flow<MarketPrice>

    /**
     * This flow carries bid and ask quotes for any contract type, not only options.
     */
    fun getBidAskFlow(contract: Contract): Flow<BidAsk>

    /**
     * The default 5-second timeout here and on the other one-shot getters is much shorter than the
     * 1-minute default on IContractManager.getPrice. The return type is nullable, so a lookup that
     * finds no data can return null.
     */
    suspend fun getBidAsk(contract: Contract, timeout: Duration = 5.seconds): BidAsk?

    // ── Options Greeks ──

    fun getOptionGreeksFlow(option: Option): Flow<OptionGreeks>

    /**
     * This is a one-shot form of getOptionGreeksFlow with the same 5-second default timeout. The
     * return type is nullable, so callers must handle a null result.
     */
    suspend fun getOptionGreeks(option: Option, timeout: Duration = 5.seconds): OptionGreeks?
}
