/*
 * Hands out one shared market price flow per contract, counting holders so repeated callers reuse
 * a single upstream feed. acquire reuses or builds an entry under the mutex, and release lowers
 * the count and drops the entry at zero. Each acquire should be matched by one release.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KLogger
import mu.KotlinLogging

internal class PriceSharing(
    private val scope: CoroutineScope,
    private val priceFlowProvider: suspend (Contract) -> Flow<MarketPrice> = {
        when (it) {
            is Index, is Stock ->
                (ContractManager.impl as TwsContractManager).prices.getUnderlyingPriceFlow(it as Underlying)
            is Option -> (ContractManager.impl as TwsContractManager).prices.getOptionPriceFlow(it)
            else -> emptyFlow()
        }
    }
) {
    private val mutex = Mutex()
    private val logger = KotlinLogging.logger {}
    // Keyed by contract equality and only touched while holding the mutex.
    private val entries = mutableMapOf<Contract, PriceSharing.Entry>()

    suspend fun acquire(contract: Contract): SharedFlow<MarketPrice> = mutex.withLock {
        val existing = entries[contract]
        if (existing != null) {
            // For example, a third acquire of the same contract raises the count from 2 to 3 and
            // returns the same flow.
            existing.refCount++
            return@withLock existing.flow
        }
        // Feed errors are logged and end the flow quietly. replay = 1 hands new collectors the
        // latest price, and the upstream stays active for 5 seconds after its last subscriber
        // leaves.
        val shared = priceFlowProvider(contract)
            .catch { e ->
                logger.warn {
                    "Preis-Feed für ${contract.symbol} nicht verfügbar (${e::class.simpleName}): ${e.message} – Ursache: ${e.cause?.let { "${it::class.simpleName}: ${it.message}" } ?: "keine"}"
                }
            }
            .shareIn(scope, SharingStarted.WhileSubscribed(5_000), replay = 1)
        entries[contract] = Entry(shared, refCount = 1)
        shared
    }

    suspend fun release(contract: Contract) {
        mutex.withLock {
            // Releasing a contract with no entry does nothing.
            val entry = entries[contract] ?: return@withLock
            // Once the count reaches zero the entry is removed, so the next acquire builds a fresh
            // shared flow.
            entry.refCount--
            if (entry.refCount <= 0) entries.remove(contract)
        }
    }

    // Shared price flow per contract with the number of current holders
    private class Entry(val flow: SharedFlow<MarketPrice>, var refCount: Int)
}
