package com.weldenor.trading.common.observe

import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withTimeoutOrNull

/*
 * Searches over a view of candidates (e.g. options ordered by strike) whose values run monotonically along
 * the view. Candidates are observed live and only a few at a time: a first round probes points spread over
 * the view, each further round probes the middle of the gaps next to the best candidate so far, until the
 * neighbours are reached, the budget of observed candidates is spent or the time is up. A candidate whose
 * observation gives no value is a hole; it is not probed again.
 */

/** Candidates probed in the first round. */
private const val FIRST_ROUND = 5

/** [n] indices spread evenly over [from]..[to], ends included. */
private fun spread(from: Int, to: Int, n: Int): List<Int> = when {
    // Example: spread(0, 10, 5) = [0, 2, 5, 7, 10]. toLong keeps the product from overflowing.
    // distinct drops repeats when n exceeds the range, e.g. spread(0, 2, 5) = [0, 1, 2].
    n <= 0 || from > to -> emptyList()
    // A single point takes the middle: spread(0, 10, 1) = [5].
    n == 1 || from == to -> listOf((from + to) / 2)
    else -> (0 until n).map { from + ((to - from).toLong() * it / (n - 1)).toInt() }.distinct()
}

/**
 * Negative once the timeout has passed; callers test isPositive.
 */
private fun TimeMark.remaining(timeout: Duration): Duration = timeout - elapsedNow()

/** The latest observations of [keys], waiting at most [wait] for all of them to have a value. */
private suspend fun <K, W> snapshot(observable: Observable<K, W>, keys: Set<K>, wait: Duration): Map<K, W> {
    // Stays empty when wait is not positive or nothing arrives in time.
    var latest: Map<K, W> = emptyMap()
    // A timeout is not an error: the values that arrived are used and missing keys become holes.
    if (wait.isPositive()) withTimeoutOrNull(wait) {
        // Stops once every key has a value, or when the observations end.
        observable.observe(keys).takeWhile { latest = it; !it.keys.containsAll(keys) }.collect()
    }
    return latest
}

/** Observes the candidates at [indices] for one round and rates them (null = hole). */
private suspend fun <C, K, W> rate(
    view: List<C>, indices: List<Int>, observable: Observable<K, W>, wait: Duration,
    observationsOf: (C) -> Set<K>, evaluate: (C, Map<K, W>) -> Double?,
): Map<Int, Pair<Double?, Map<K, W>>> {
    // One subscription per round; candidates sharing keys observe them once.
    val keys = indices.flatMap { observationsOf(view[it]) }.toSet()
    val snap = snapshot(observable, keys, wait)
    // Every candidate of the round is rated on the same snapshot; a null rating marks a hole.
    return indices.associateWith { evaluate(view[it], snap) to snap }
}

/** The unobserved middles of the gaps on both sides of [center] among the [observed] indices. */
private fun gapMiddles(center: Int, observed: Set<Int>, size: Int): List<Int> {
    // -1 and size stand for the view's ends when no observed index lies on that side.
    val below = observed.filter { it < center }.maxOrNull() ?: -1
    val above = observed.filter { it > center }.minOrNull() ?: size
    // With center 5, observed 0 and 10 (size 11), this gives 2 and 8. Observed points and the
    // center are dropped, so an empty list means both neighbours are done.
    return listOf((below + center) / 2, (center + above + 1) / 2)
        .filter { it in 0 until size && it !in observed && it != center }
        .distinct()
}

private fun confidenceOf(best: Int, rated: Map<Int, Double?>, size: Int, exhausted: Boolean): Confidence {
    val neighbours = listOf(best - 1, best + 1).filter { it in 0 until size }
    return when {
        // rated[it] is null both for a hole and for a neighbour never observed; either makes the
        // result UNCERTAIN.
        neighbours.any { rated[it] == null } -> Confidence.UNCERTAIN
        // At a view end, a spent budget or timeout may have cut the search short.
        exhausted && neighbours.size < 2 -> Confidence.UNCERTAIN
        neighbours.size == 2 -> Confidence.CERTAIN
        else -> Confidence.LIKELY
    }
}

/**
 * The candidate of [view] whose value (by [evaluate] over the observations of [observationsOf]) meets
 * [objective] best, observing at most [budget] candidates, each round waiting up to [settle] for values,
 * all within [timeout]. Null when no candidate could be rated or none meets the objective.
 */
suspend fun <C, K, W> gridSearch(
    view: List<C>,
    objective: Objective.Target,
    observable: Observable<K, W>,
    budget: Int,
    settle: Duration,
    timeout: Duration,
    observationsOf: (C) -> Set<K>,
    evaluate: (C, Map<K, W>) -> Double?,
): SearchResult<C>? {
    // No candidates or no budget: there is nothing to observe.
    if (view.isEmpty() || budget <= 0) return null
    val start = TimeSource.Monotonic.markNow()
    // Maps index to value, null for a hole; its size counts observations against the budget.
    val rated = LinkedHashMap<Int, Double?>()
    var rounds = 0
    // Up to five spread points, fewer if the budget is smaller; a view of 3 gives 0, 1, 2.
    var pending = spread(0, view.lastIndex, minOf(FIRST_ROUND, budget))
    while (pending.isNotEmpty() && start.remaining(timeout).isPositive()) {
        // Each round waits at most settle, and never past the overall timeout.
        rounds++
        rate(view, pending, observable, minOf(settle, start.remaining(timeout)), observationsOf, evaluate)
            .forEach { (i, r) -> rated[i] = r.first }
        // Never below zero, since each round adds at most left new indices.
        val left = budget - rated.size
        val values = rated.filterValues { it != null }.mapValues { it.value!! }
        // The closest feasible value, or, if none is feasible, the closest at all, so the search
        // still moves toward the target.
        val center = values.entries.filter { objective.feasible(it.value) }.minByOrNull { objective.distance(it.value) }?.key
            ?: values.entries.minByOrNull { objective.distance(it.value) }?.key
        // With only holes so far, another spread over unprobed indices is tried; it may probe
        // fewer points.
        pending = if (center == null) spread(0, view.lastIndex, minOf(FIRST_ROUND, left)).filter { it !in rated }
        else gapMiddles(center, rated.keys, view.size).take(left)
    }
    // Only feasible values count for the result; infeasible ones only steered the search.
    val best = rated.entries.filter { it.value != null && objective.feasible(it.value!!) }
        .minByOrNull { objective.distance(it.value!!) } ?: return null
    // Loop ending because no gap is left to probe is not exhaustion.
    val exhausted = rated.size >= budget || !start.remaining(timeout).isPositive()
    return SearchResult(view[best.key], best.value!!, confidenceOf(best.key, rated, view.size, exhausted), rounds, rated.size)
}

/**
 * The candidates of [view] whose value ([priceAt]) lies in [band], observing at most [budget] candidates
 * within [timeout]; values are taken to run monotonically along the view. Null when no candidate could
 * be rated.
 */
suspend fun <C, K, W> gridRange(
    view: List<C>,
    band: ClosedRange<Double>,
    observable: Observable<K, W>,
    budget: Int,
    settle: Duration,
    timeout: Duration,
    observationsOf: (C) -> Set<K>,
    priceAt: (C, Map<K, W>) -> Double?,
): RangeResult<C, K, W>? {
    if (view.isEmpty() || budget <= 0) return null
    val start = TimeSource.Monotonic.markNow()
    // Sorted keys let zipWithNext pair true neighbours and firstKey and lastKey give the ends.
    val rated = java.util.TreeMap<Int, Pair<Double?, Map<K, W>>>()
    var rounds = 0
    var pending = spread(0, view.lastIndex, minOf(FIRST_ROUND, budget))
    // With both values known, their span must meet the band, since values are monotonic: 3 and 7
    // overlap 5..6. Next to a hole, only a known value inside the band keeps the gap open.
    fun overlaps(a: Double?, b: Double?): Boolean {
        if (a == null || b == null) return a != null && a in band || b != null && b in band
        return minOf(a, b) <= band.endInclusive && maxOf(a, b) >= band.start
    }
    // Gaps between neighbouring observed candidates whose values may hold band members.
    fun openGaps(): List<Int> = rated.keys.zipWithNext()
        .filter { (a, b) -> b - a > 1 && overlaps(rated.getValue(a).first, rated.getValue(b).first) }
        .map { (a, b) -> (a + b) / 2 } +
        listOfNotNull(
            rated.firstKey().takeIf { it > 0 && rated.getValue(it).first?.let { v -> v in band } == true }?.let { it / 2 },
            rated.lastKey().takeIf { it < view.lastIndex && rated.getValue(it).first?.let { v -> v in band } == true }
                ?.let { (it + view.size) / 2 },
        )
    while (pending.isNotEmpty() && start.remaining(timeout).isPositive()) {
        rounds++
        rated.putAll(rate(view, pending, observable, minOf(settle, start.remaining(timeout)), observationsOf, priceAt))
        // An in-band first or last observed value also opens the stretch to the view's end; a
        // first key of 8 in band adds index 4.
        pending = openGaps().filter { it !in rated }.distinct().take(budget - rated.size)
    }
    // With only holes, nothing can be said, not even an empty result.
    if (rated.values.none { it.first != null }) return null
    val members = rated.filter { it.value.first?.let { v -> v in band } == true }
        .map { (i, r) -> RangeMember(view[i], r.second) }
    // UNCERTAIN when gaps that may hold members stayed unprobed. LIKELY when none did but holes
    // exist.
    val confidence = when {
        openGaps().any { it !in rated } -> Confidence.UNCERTAIN
        rated.values.any { it.first == null } -> Confidence.LIKELY
        else -> Confidence.CERTAIN
    }
    return RangeResult(members, confidence, rounds, rated.size)
}

/**
 * Control flow only: it leaves collect to resubscribe around center, so no stack trace or
 * suppression is kept.
 */
private class MoveWindow(val center: Int) : RuntimeException(null, null, false, false)

/**
 * Tracks the candidate of [view] that meets [objective] best, live: after locating it (observing at most
 * [budget] candidates, each round waiting up to [settle]), it watches the candidates within [neighborhood]
 * of it and moves this window when the best one reaches its edge. Emits [TrackState.Searching] until a
 * candidate is rated, then [TrackState.Hit] or [TrackState.NoFeasible] on every change.
 */
fun <C, K, W> gridTrack(
    view: List<C>,
    objective: Objective.Target,
    observable: Observable<K, W>,
    budget: Int,
    settle: Duration,
    neighborhood: Int,
    observationsOf: (C) -> Set<K>,
    evaluate: (C, Map<K, W>) -> Double?,
): Flow<TrackState<C, K, W>> = flow {
    /**
     * Emitted before any observation. An empty view stays Searching and the flow ends.
     */
    emit(TrackState.Searching)
    if (view.isEmpty()) return@flow
    var center: Int? = null
    /**
     * Keeps probing until some candidate has a value.
     */
    while (center == null) {
        // At least one probe, never more than budget or the view's size.
        val probes = spread(0, view.lastIndex, maxOf(1, minOf(budget, view.size)))
        center = rate(view, probes, observable, settle, observationsOf, evaluate)
            .filterValues { it.first != null }
            .minByOrNull { objective.distance(it.value.first!!) }?.key
    }
    while (true) {
        // Clipped to the view: center 2 and neighborhood 3 in a view of 10 give 0..5.
        val window = maxOf(0, center!! - neighborhood)..minOf(view.lastIndex, center + neighborhood)
        val keys = window.flatMap { observationsOf(view[it]) }.toSet()
        try {
            // Runs until the observations end or MoveWindow aborts it for a new window.
            observable.observe(keys).collect { snap ->
                val rated = window.mapNotNull { i -> evaluate(view[i], snap)?.let { i to it } }
                val best = rated.filter { objective.feasible(it.second) }.minByOrNull { objective.distance(it.second) }
                emit(
                    when {
                        // Every candidate in the window is still a hole.
                        rated.isEmpty() -> TrackState.Searching
                        best == null -> TrackState.NoFeasible
                        else -> TrackState.Hit(view[best.first], best.second, snap)
                    }
                )
                // Follows the best feasible candidate, or the closest one if none is feasible, so
                // the window still slides toward the target.
                val closest = (best ?: rated.minByOrNull { objective.distance(it.second) })?.first
                // An edge that is also the view's end does not count, since there is nowhere to
                // move.
                val atEdge = closest == window.first && closest > 0 || closest == window.last && closest < view.lastIndex
                // With neighborhood 0 the window is the center alone, and this check keeps it from
                // moving onto itself.
                if (closest != null && closest != center && atEdge) throw MoveWindow(closest)
            }
            // The observations ended without a move, so tracking ends too.
            return@flow
        } catch (move: MoveWindow) {
            center = move.center
        }
    }
}
