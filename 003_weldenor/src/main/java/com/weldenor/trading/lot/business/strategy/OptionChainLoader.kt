/*
 * Loads today's option chain for the underlying and stores it in the strategy state. Expiry is
 * today's date in New York time, and the market catalog is searched by the underlying's trading
 * class. A missing catalog, a failed search, an empty result or a chain lacking puts or calls is
 * reported through optionChainUnavailable and returns without touching state. Otherwise puts,
 * calls and the LOADED status are written together in one state update.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.today
import com.weldenor.trading.lot.business.strategy.state.OptionChainStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Lädt Puts und Calls der Optionskette mit heutigem Verfall (New Yorker Zeit) und legt sie im State ab.
 *
 * Fehlt der Katalog, schlägt die Suche fehl oder fehlen Puts oder Calls, wird die Kette als nicht verfügbar gemeldet.
 */
internal suspend fun SmartEntryOptionsStrategy.loadOptionChain(
    underlying: SmartEntryUnderlying,
    market: Market
) {
    val symbol = underlying.contract.symbol
    val expiry = today(newYorkTimezone)
    val options = try {
        val catalog = market.catalog
            ?: error("Market ohne Optionskatalog")
        catalog.searchOptions(
            underlying = underlying.contract,
            expiration = expiry,
            tradingClass = underlying.tradingClass
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch so that stopping the coroutine is not
        // reported as an unavailable chain.
        throw e
    } catch (e: Exception) {
        optionChainUnavailable(symbol, e)
        return
    }

    if (options.isEmpty()) {
        optionChainUnavailable(symbol, null)
        return
    }

    // Sorting before splitting keeps both lists ascending by strike, e.g. strikes 5010, 5000
    // become 5000, 5010.
    val sortedOptions = options.sortedBy { it.strike }
    val putOptions = sortedOptions.filter { it.right == Right.PUT }
    // Every right that is not PUT lands in the calls list.
    val callOptions = sortedOptions.filter { it.right != Right.PUT }
    if (putOptions.isEmpty() || callOptions.isEmpty()) {
        optionChainUnavailable(symbol, null)
        return
    }

    SmartEntryOptionsStrategy.logger.info(
        "Optionskette {} {} (Klasse {}) geladen: {} Puts, {} Calls.",
        symbol,
        expiry,
        underlying.tradingClass,
        putOptions.size,
        callOptions.size
    )
    // Writing all three fields in one update keeps the chain and its status consistent for
    // readers.
    state.update {
        it.copy(
            puts = putOptions,
            calls = callOptions,
            optionChain = OptionChainStatus.LOADED
        )
    }
}
