package com.weldenor.trading.common.observe

import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/** How sure a search is that its best candidate is the best of the whole view. */
enum class Confidence {
    /** The best candidate's neighbours on both sides were rated. */
    CERTAIN,

    /** The best candidate is at the end of the view or one neighbour is a hole. */
    LIKELY,

    /** The budget or the time ran out, or holes lie next to the best candidate. */
    UNCERTAIN,
}

/** What a search looks for. */
sealed interface Objective {
    /**
     * A value as close as possible to [target]; with [bound] only values on one side of it count, with
     * [within] only values in that range.
     */
    data class Target(
        val target: Double,
        val bound: Bound = Bound.NONE,
        val within: ClosedRange<Double>? = null,
    ) : Objective {
        /**
         * Decides on which side of target values may lie; NONE allows both.
         */
        enum class Bound { NONE, AT_LEAST, AT_MOST }

        /** Whether [value] may be chosen at all. */
        fun feasible(value: Double): Boolean =
            (within == null || value in within) && when (bound) {
                Bound.NONE -> true
                // Target 10 admits 10 and 12 but not 9.5; within must hold as well.
                Bound.AT_LEAST -> value >= target
                Bound.AT_MOST -> value <= target
            }

        /**
         * Ignores bound and within, so callers filter with feasible first. Target 10 gives 9.5 a
         * distance of 0.5 and 12 a distance of 2.
         */
        fun distance(value: Double): Double = abs(value - target)
    }
}

/** Live observations by key: [observe] gives the latest value of each key that has one. */
fun interface Observable<K, W> {
    /**
     * A key without a value yet is missing from the map; callers treat it as a hole.
     */
    fun observe(keys: Set<K>): Flow<Map<K, W>>
}

/**
 * Observes each key through its own flow from [subscribe]. A flow that fails is reported to [onFailure]
 * and its key stays without a value (a hole); the other keys go on.
 */
fun <K, W> childFlowObservable(
    onFailure: (K, Throwable) -> Unit,
    subscribe: (K) -> Flow<W>,
): Observable<K, W> = Observable { keys ->
    if (keys.isEmpty()) flowOf(emptyMap())
    else combine(keys.map { key ->
        subscribe(key)
            .map<W, Pair<K, W>?> { key to it }
            .onStart { emit(null) }
            .catch { cause ->
                if (cause is CancellationException) throw cause
                // Cancellation was rethrown above, so stopping still stops everything. Any other
                // failure only turns this key into a hole.
                onFailure(key, cause)
                // combine keeps this null as the key's last value, so the key stays out of the map
                // while the others go on.
                emit(null)
            }
    }) { latest -> latest.filterNotNull().toMap() }
}

/** The best candidate of a search with its [value]; [rounds] and [observations] tell the effort. */
data class SearchResult<C>(
    val best: C,
    val value: Double,
    val confidence: Confidence,
    val rounds: Int,
    val observations: Int,
)

/** A candidate of a band search with the latest observations it was rated by. */
data class RangeMember<C, K, W>(val candidate: C, val states: Map<K, W>)

/** The candidates of a band search whose value lies in the band. */
data class RangeResult<C, K, W>(
    val members: List<RangeMember<C, K, W>>,
    val confidence: Confidence,
    val rounds: Int,
    val observations: Int,
)

/** A state of [gridTrack]. */
sealed interface TrackState<out C, out K, out W> {
    /** No candidate rated yet. */
    data object Searching : TrackState<Nothing, Nothing, Nothing>

    /** Candidates are rated, but none meets the objective. */
    data object NoFeasible : TrackState<Nothing, Nothing, Nothing>

    /** [best] meets the objective best; [subjects] are the latest observations of the tracked window. */
    data class Hit<C, K, W>(val best: C, val value: Double, val subjects: Map<K, W>) : TrackState<C, K, W>
}
