package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.contract.PriceWithGreeks
import com.weldenor.trading.common.contract.Right
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

suspend fun List<Option>.getPricesWithGreeksInDeltaRange(deltaRange: ClosedRange<Double>): List<Pair<Option, PriceWithGreeks>> {
    // Items with a null price, a null delta or a delta outside the range are dropped, so the list
    // holds only options whose delta lies inside the range.
    return processWithDynamicCancellation(this, { it.getPriceWithGreek() },
        { option, result -> shouldCancelDeltaOutOfRange(deltaRange, option, result) }
    ).toList().filter { it.second != null }.map(){ Pair(it.first, it.second!!)}.filter { (it.second.deltaAsDouble)?.let { delta -> deltaRange.contains(delta) } == true }
}

// An option is no longer needed once a strike closer to the money already lies outside the delta range.
private fun shouldCancelDeltaOutOfRange(deltaRange: ClosedRange<Double>, option: Option, result: Map<Option, PriceWithGreeks?>): Boolean {
    val deltaOutOfRange = result.filter { it.value?.deltaAsDouble?.let { delta -> !deltaRange.contains(delta) } == true }
    val minHigherDelta = deltaOutOfRange.filter { it.value?.deltaAsDouble?.let { delta -> delta > deltaRange.endInclusive } == true }.minByOrNull { it.value!!.deltaAsDouble!! }
    val maxLowerDelta = deltaOutOfRange.filter { it.value?.deltaAsDouble?.let { delta -> delta < deltaRange.start } == true }.maxByOrNull { it.value!!.deltaAsDouble!! }
    // Example: with range 0.2..0.4, if strike 110 has delta 0.5, any option with strike below 110
    // is cancelled. If strike 90 has delta 0.1, any option with strike above 90 is cancelled.
    return (minHigherDelta != null && option.strike < minHigherDelta.key.strike) ||
            (maxLowerDelta != null && option.strike > maxLowerDelta.key.strike)
}

suspend fun List<Option>.getPrices(priceRange: ClosedRange<Double>): List<Pair<Option, Price>> {
    return processWithDynamicCancellation(this,
        { (it as Contract<*>).getPrice() },
        { option, result -> shouldCancelPriceOutOfRange(priceRange, option, result) })
        .toList().filter { it.second != null }.map(){ Pair(it.first, it.second!!)}.filter { (it.second.priceAsDouble)?.let { price -> priceRange.contains(price) } == true }
}

// Same as the delta check, with the strike direction depending on whether the option is a call or a put.
private fun shouldCancelPriceOutOfRange(priceRange: ClosedRange<Double>, option: Option, result: Map<Option, Price?>): Boolean {
    val priceOutOfRange = result.filter { it.value?.priceAsDouble?.let { price -> !priceRange.contains(price) } == true }
    val minHigherPrice = priceOutOfRange.filter { it.value?.priceAsDouble?.let { price -> price > priceRange.endInclusive } == true }.minByOrNull { it.value!!.priceAsDouble!! }
    val maxLowerPrice = priceOutOfRange.filter { it.value?.priceAsDouble?.let { price -> price < priceRange.start } == true }.maxByOrNull { it.value!!.priceAsDouble!! }
    if (option.right == Right.CALL){
        return (minHigherPrice != null && option.strike < minHigherPrice.key.strike) ||
                (maxLowerPrice != null && option.strike > maxLowerPrice.key.strike)
    } else {
        // For puts the strike comparisons are reversed compared with calls.
        return (minHigherPrice != null && option.strike > minHigherPrice.key.strike) ||
                (maxLowerPrice != null && option.strike < maxLowerPrice.key.strike)
    }
}


suspend fun <T, R> processWithDynamicCancellation(items: List<T>, process: suspend (T) -> R, shouldCancel: (T, Map<T, R>) -> Boolean): Map<T, R> = coroutineScope {
    val results = mutableMapOf<T, R>()
    val jobs = mutableMapOf<T, Job>()
    val mutex = Mutex()
    // Jobs are launched as children of this supervisor, itself a child of the surrounding scope, so
    // one failing or cancelled item does not cancel its siblings.
    // A failing item leaves no result; its error goes to the caller's exception handler, as in
    // the business-layer twin (supervisorScope).
    val supervisor = SupervisorJob(coroutineContext[Job])

    items.forEach { item ->
        val job = launch(supervisor) {
            val result = process(item)
            mutex.withLock {
                results[item] = result
                // Each finished item may make other still running ones unnecessary.
                jobs.forEach { (otherItem, otherJob) ->
                    if (otherJob.isActive && shouldCancel(otherItem, results.toMap())) {
                        otherJob.cancel()
                    }
                }
            }
        }
        // A job is registered only after launch, so it can be cancelled only by results that
        // arrive after this point.
        mutex.withLock {
            jobs[item] = job
        }
    }

    // Waits for every job, whether it finished or was cancelled. Cancelled items never write a
    // result, so they are absent from the returned map.
    jobs.values.joinAll()
    supervisor.complete()
    results
}
