/*
 * Streams live ticks for a changing set of contracts from one TWS connection into a single shared
 * flow. addAbo launches one job per contract on an IO scope. Each job waits until a collector
 * subscribes and then forwards PriceManager ticks into the shared flow. removeAbo and close cancel
 * those jobs, and the end of collection calls close.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.TwsConnection

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription

class TwsMarketDataFlow(private val con: TwsConnection) : IMarketDataFlow {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * There is no replay: ticks emitted with no collector present are lost. Up to 64 ticks can
     * wait for a slow collector before emit suspends.
     */
    internal val sharedFlow = MutableSharedFlow<IMarketDataFlow.TickData>(
        extraBufferCapacity = 64,
    )
    override val abos: List<Contract>
        get() = contractJobs.keys.toList()
    private val contractJobs = mutableMapOf<Contract, Job>()
    // completed when a collector subscribes; subscription jobs wait for it before emitting
    private val readyToEmit = CompletableDeferred<Unit>()
    override fun addAbo(
        contract: Contract,
    ) {
        // A duplicate subscription throws IllegalArgumentException, and so does removing a
        // contract that is not subscribed.
        if (contractJobs.containsKey(contract)) {
            throw IllegalArgumentException("$contract is already subscribed")
        }
        val job = scope.launch {
            readyToEmit.await()
            PriceManager.subscribePrice(con, contract)
                .collect { sharedFlow.emit(it) }
        }
        contractJobs[contract] = job
    }

    override fun removeAbo(
        contract: Contract,
    ) {
        if (!contractJobs.keys.contains(contract)) {
            throw IllegalArgumentException("$contract is not subscribed")
        }
        contractJobs.remove(contract)?.cancel()

    }
    override fun close() {
        contractJobs.values.forEach { it.cancel() }
        contractJobs.clear()
    }

    override suspend fun collect(collector: FlowCollector<IMarketDataFlow.TickData>) {
        sharedFlow
            .onSubscription {
                readyToEmit.complete(Unit);
            }
            .onCompletion {
                // Ending collection, normally or by cancellation, cancels every subscription job.
                // readyToEmit stays complete, so jobs added later emit at once.
                close();
            }
            .collect(collector)
    }
}
