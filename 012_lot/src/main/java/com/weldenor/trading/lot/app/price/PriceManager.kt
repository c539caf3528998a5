package com.weldenor.trading.lot.app.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.business.entity.PriceSnapshotDB
import com.weldenor.trading.lot.business.pnl.price.PriceSnapshots
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import io.ebean.DB
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import mu.KotlinLogging

/**
 * Service for managing stock prices.
 *
 * Retrieves live prices from connected brokers when available,
 * falls back to historical price snapshots from the database.
 */
object PriceManager : AppCloseable {

    private val log = KotlinLogging.logger {}

    /**
     * SupervisorJob keeps one failed child from cancelling the rest; close() cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Registering at first access ties close() to the app lifecycle, so the scope is cancelled on
     * shutdown.
     */
    init {
        AppLifecycle.register(this)
    }

    /**
     * Checks if a broker connection is available.
     */
    fun isConnected(): Boolean = ConnectionManager.healthyMarket != null

    /**
     * Gets the current live price for a contract from the connected broker.
     *
     * @param contract The contract to get price for
     * @return MarketPrice if available, null otherwise
     */
    suspend fun getCurrentPrice(contract: Contract): MarketPrice? {
        val connection = ConnectionManager.healthyMarket
        if (connection == null) {
            log.debug { "Kein gesunder Market, kein Live-Kurs für ${contract.symbol}" }
            return null
        }

        // Broker errors are logged and turned into null, so callers see the same result as no
        // price.
        return try {
            connection.prices.getPrice(contract)
        } catch (e: Exception) {
            log.warn(e) { "Failed to get live price for ${contract.symbol}" }
            null
        }
    }

    /**
     * Gets price for a contract at a specific time (null = now).
     *
     * Uses the live price when current time is requested,
     * falls back to database snapshot otherwise.
     *
     * @param contract The contract
     * @param timestamp Optional timestamp (null = latest available)
     * @return The price, or null if not available
     */
    suspend fun getPrice(contract: Contract, timestamp: Instant? = null): XBigNum? {
        // A given timestamp always goes to the database and never asks the broker.
        if (timestamp != null) {
            return getLatestSnapshot(contract.symbol, timestamp)?.getPrice()
        }

        // No live price, whether from no connection, no quote or an error, falls back to the
        // newest snapshot.
        val livePrice = getCurrentPrice(contract)
        if (livePrice != null) {
            return livePrice.price
        }

        return getLatestSnapshot(contract.symbol)?.getPrice()
    }

    /**
     * Gets price for a symbol at a specific time (null = now).
     *
     * Retrieves prices from connected brokers when current time is requested,
     * falls back to database snapshot when specific timestamp is given.
     *
     * @param symbol The ticker symbol
     * @param timestamp Optional timestamp (null = latest available)
     * @return The price, or null if not available
     */
    suspend fun getPrice(symbol: String, timestamp: Instant? = null): XBigNum? {
        // For specific historical timestamp, use database snapshots
        if (timestamp != null) {
            return getLatestSnapshot(symbol, timestamp)?.getPrice()
        }

        // For current time, try live broker price first
        val connection = ConnectionManager.healthyMarket
        // Unlike the contract overload, this wraps the symbol as a Stock and logs failures only at
        // debug level.
        if (connection != null) {
            try {
                val livePrice = connection.prices.getPrice(Stock(symbol))
                if (livePrice != null) {
                    return livePrice.price
                }
            } catch (e: Exception) {
                log.debug { "Failed to get live price for $symbol: ${e.message}" }
            }
        }

        // Fallback to latest database snapshot
        return getLatestSnapshot(symbol)?.getPrice()
    }

    /**
     * Gets the latest price snapshot for a symbol at or before a given time.
     *
     * @param symbol The ticker symbol
     * @param beforeOrAt Time limit (null = latest available)
     * @return The most recent price snapshot, or null
     */
    fun getLatestSnapshot(symbol: String, beforeOrAt: Instant? = null): PriceSnapshotDB? {
        return PriceSnapshots.latest(symbol, beforeOrAt)
    }

    /**
     * Gets price snapshots for a symbol within a time range.
     *
     * @param symbol The ticker symbol
     * @param from Start time
     * @param to End time
     * @return List of price snapshots
     */
    fun getSnapshots(symbol: String, from: Instant, to: Instant): List<PriceSnapshotDB> {
        return PriceSnapshots.between(symbol, from, to)
    }

    /**
     * Stores a price snapshot.
     *
     * @param symbol The ticker symbol
     * @param price The price to store
     * @param timestamp Timestamp for the price (default: now)
     * @return The created snapshot, or null if save failed
     */
    fun storeSnapshot(
        symbol: String,
        price: XBigNum,
        timestamp: Instant = Clock.System.now()
    ): PriceSnapshotDB? {
        val snapshot = PriceSnapshotDB().apply {
            this.symbol = symbol
            setTimestamp(timestamp)
            setPrice(price)
        }

        // A failed save returns null and skips the change notice, so caches are never told about a
        // row that was not stored.
        return try {
            DB.save(snapshot)
            // Runs only after a successful save so listeners for this symbol can refresh.
            PriceSnapshots.changed(setOf(symbol))
            log.debug { "Stored price snapshot for $symbol at $timestamp: $price" }
            snapshot
        } catch (e: Exception) {
            log.error(e) { "Failed to save price snapshot for $symbol" }
            null
        }
    }

    override fun close() {
        scope.cancel()
    }
}
