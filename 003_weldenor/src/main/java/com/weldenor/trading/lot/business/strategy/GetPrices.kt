package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.contract.PriceWithGreeks
import com.weldenor.trading.common.contract.Right
import java.util.Collections
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun List<Option>.getPricesWithGreeksInDeltaRange(
	deltaRange: ClosedRange<Double>
): List<Pair<Option, PriceWithGreeks>> {
	// Once an out-of-range delta is seen, strikes beyond it on the far side are cancelled.
	// Example: range 0.2..0.5 and a 0.6 delta at strike 100 cancels pending strikes below 100.
	return this@getPricesWithGreeksInDeltaRange.processWithDynamicCancellation(
		process = { it.getPriceWithGreek() },
		shouldCancel = { option, map ->
			val filter = map.filter { it.value?.deltaAsDouble?.let(deltaRange::contains) == false }

			val minHigherDelta = filter
				.filter { it.value!!.deltaAsDouble!! > deltaRange.endInclusive }
				.minByOrNull { it.value!!.deltaAsDouble!! }

			val maxLowerDelta = filter
				.filter { it.value!!.deltaAsDouble!! < deltaRange.start }
				.maxByOrNull { it.value!!.deltaAsDouble!! }

			(minHigherDelta != null && option.strike < minHigherDelta.key.strike)
				|| (maxLowerDelta != null && option.strike > maxLowerDelta.key.strike)
		}
	)
		.toList()
		.filter { it.second != null }
		.map { it.first to it.second!! }
		.filter { pair -> pair.second.deltaAsDouble?.let(deltaRange::contains) == true }
}

/**
 * Unlike the delta variant, the cancel direction depends on the right, because calls and puts get
 * cheaper toward opposite strike ends.
 */
internal suspend fun List<Option>.getPrices(
	priceRange: ClosedRange<Double>
): List<Pair<Option, Price>> {
	return this@getPrices.processWithDynamicCancellation(
		process = { it.getPrice() },
		shouldCancel = { option, map ->
			val filter = map.filter { it.value?.priceAsDouble?.let(priceRange::contains) == false }

			val minHigherPrice = filter
				.filter { it.value!!.priceAsDouble!! > priceRange.endInclusive }
				.minByOrNull { it.value!!.priceAsDouble!! }

			val maxLowerPrice = filter
				.filter { it.value!!.priceAsDouble!! < priceRange.start }
				.maxByOrNull { it.value!!.priceAsDouble!! }

			if (option.right == Right.CALL) {
				// CALL: cancel below the strike of a too-expensive option or above the strike of a too-cheap one.
				(minHigherPrice != null && option.strike < minHigherPrice.key.strike)
					|| (maxLowerPrice != null && option.strike > maxLowerPrice.key.strike)
			} else {
				// Otherwise: the strike comparisons are reversed.
				(minHigherPrice != null && option.strike > minHigherPrice.key.strike)
					|| (maxLowerPrice != null && option.strike < maxLowerPrice.key.strike)
			}
		}
	)
		.toList()
		.filter { it.second != null }
		.map { it.first to it.second!! }
		.filter { pair -> pair.second.priceAsDouble?.let(priceRange::contains) == true }
}

/**
 * Processes a list of items asynchronously with dynamic cancellation support.
 *
 * This function:
 * - Executes an asynchronous `process` function on each item and collects the results in a map.
 * - After each result is retrieved, it iterates over all unfinished tasks and evaluates whether
 *   they should be canceled based on the `shouldCancel` predicate. This predicate has access
 *   to the current results map, allowing dynamic cancellation decisions.
 * - Ensures thread-safe access to shared resources using a `Mutex`.
 * - Returns a map of processed items and their corresponding results.
 *
 * @param T The type of the items in the input list.
 * @param R The type of the results returned by the `process` function.
 * @param process An asynchronous function that processes each item and returns a result of type `R`.
 * @param shouldCancel A predicate that determines whether an unfinished task should be canceled.
 * The predicate receives the current task and the map of completed results.
 * @return A map where the keys are the input items and the values are the results of their processing.
 */
internal suspend fun <T, R> List<T>.processWithDynamicCancellation(
	process: suspend (T) -> R,
	shouldCancel: (T, Map<T, R?>) -> Boolean
): Map<T, R?> = supervisorScope {
	// Values may be null when process yields null; those entries are dropped by both callers.
	val results = mutableMapOf<T, R?>()
	val jobs = mutableMapOf<T, Job>()
	val mutex = Mutex()

	for (item in this@processWithDynamicCancellation) {
		val job = launch {
			val result = process(item)
			mutex.withLock {
				results += item to result
				// The predicate gets a read-only view, not a copy; it is only valid inside this
				// lock.
				val resultsUnmodifiable = Collections.unmodifiableMap(results)

				jobs.forEach { (unfinishedItem, unfinishedJob) ->
					if (unfinishedJob.isActive && shouldCancel(unfinishedItem, resultsUnmodifiable)) {
						// Cancelling only stops the job; a cancelled item never gets an entry in
						// results, so callers see it as absent rather than null.
						unfinishedJob.cancel()
					}
				}
			}
		}
		// Registration happens under the same lock the jobs use, so a job finishing early never
		// iterates jobs while it is being modified; a job not yet registered simply escapes that
		// round of cancellation checks.
		mutex.withLock {
			jobs[item] = job
		}
	}

	// No lock is needed here because every launch has already registered; supervisorScope keeps
	// one failing or cancelled job from cancelling its siblings.
	jobs.values.joinAll()

	results
}
