package com.weldenor.trading.common

import com.github.luben.zstd.ZstdInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.*
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * A robust variant of [shareIn] for flows that can fail.
 */
fun <T> Flow<T>.shareInWithException(scope: CoroutineScope, started: SharingStarted, replay: Int = 0): Flow<T> {
    // Failures travel as values through shareIn, so an upstream error reaches every subscriber,
    // which rethrows it, instead of ending the sharing coroutine in scope.
    return map { Result.success(it) }
        .catch { emit(Result.failure(it)) }
        .shareIn(scope, started, replay)
        .onEach { it.onFailure { throw it } }
        .map { it.getOrThrow() }
}

fun <T> Flow<T>.wrapExceptionAndShareIn(
    scope: CoroutineScope,
    started: SharingStarted,
    replay: Int = 0,
    extraBufferCapacity: Int = 64
): SharedFlow<Result<T>> =
    map { Result.success(it) }
        .catch { emit(Result.failure(it)) }
        .buffer(extraBufferCapacity)
        .shareIn(scope, started, replay)

/**
 * An unlimited buffer means a slow collector here never suspends the shared upstream.
 */
fun <T> Flow<Result<T>>.dewrapExceptionAndThrow(): Flow<T> =
    this
        .buffer(Channel.UNLIMITED)
        .onEach { it.onFailure { throw it } }
        .map { it.getOrThrow() }

/**
 * Get the items of the file like this. If the file does not exist, an
 * empty flow is returned
 */
fun <T> Path.itemFlow(
    map: (String) -> T,
    zst: Boolean = false,
    dropHeader: Boolean = false
): Flow<T> {
    val file = if (zst) this.zst() else this
    // The file is opened when this is called, not when the flow is collected.
    val inputStream = if (file.exists()) file.inputStream() else null
    if (inputStream != null) {
        val stream = if (zst) ZstdInputStream(inputStream) else inputStream
        val reader = stream.reader().buffered()
        return reader.lineSequence()
            .let { if (dropHeader) it.drop(1) else it }
            .map(map)
            .asFlow()
            .onCompletion { reader.close() }
    }
    // A missing file gives an empty flow rather than an error.
    return emptyFlow()
}

fun <T> Path.itemSequence(map: (String) -> T, zst: Boolean = false, dropHeader: Boolean=false): Sequence<T> {
    val file = if (zst) this.zst() else this
    val inputStream = if (file.exists()) file.inputStream() else null
    if (inputStream != null) {
        val stream = if (zst) ZstdInputStream(inputStream) else inputStream
        val reader = stream.reader().buffered()
        return reader.lineSequence()
            .let { if (dropHeader) it.drop(1) else it }
            .map(map)
            .onCompletion { reader.close() }
    }
    return emptySequence()
}

/**
 * Terminal operator on a flow that returns the last item matching [predicate],
 * or null if no item matches.
 */
suspend fun <T> Flow<T>.lastBeforeOrNull(predicate: (T) -> Boolean): T? {
    var result: T? = null
    collect {
        if (predicate(it))
            result = it
    }
    return result
}

fun <T> Flow<T>.takeWhileInclusiveNext(predicate: suspend (T) -> Boolean): Flow<T> {
    val flow = this
    return flow {
        try {
            // Emits items up to and including the first one failing the predicate, then aborts
            flow.collect(object : FlowCollector<T> {
                private val doneEmitted = AtomicBoolean(false)
                override suspend fun emit(value: T) {
                    // The item that fails the predicate is still emitted; collection stops only
                    // when the next item arrives, so upstream produces one item beyond the last
                    // one emitted.
                    if (doneEmitted.get())
                        throw AbortFlowException(this)
                    this@flow.emit(value)
                    if (!predicate(value))
                        doneEmitted.set(true)
                }
            })
        } catch (e: AbortFlowException) {
            // ignore
        }
    }
}

/**
 * Flow implementation of takeLast
 */
fun <T> Flow<T>.takeLast(n: Int): Flow<T> = flow {
    if (n < 0) throw IllegalArgumentException("n must be non-negative")
    // With n = 0 upstream is never collected and nothing is emitted.
    if (n != 0) {
        val buffer = ArrayDeque<T>(n)
        collect(object : FlowCollector<T> {
            override suspend fun emit(value: T) {
                buffer.add(value)
                // Keeps at most n items; for n = 2 and input 1, 2, 3 the buffer ends as [2, 3].
                if (buffer.size > n) buffer.removeFirst()
            }
        })
        for (item in buffer) {
            emit(item)
        }
    }
}

/**
 * A time line like this:
 * | 1 2 3 4 5 6 7 8 9 A      X
 * |   2 3 4 5 6 7   9 A      X
 * |
 * will be converted to a sequence of item lists like this  X and Y occur at the same time
 * [
 *   [1],
 *   [2],
 *   [3  ],
 *   [3  X],
 *   [4],
 *   [5],
 *   [6],
 *   [7    ],
 *   [7   Y],
 *   ...
 * ]
 *
 * The ordering of [7 X] and [7 Y] is arbitrary. The input flows have to be ordered in time for this produce reasonable results.
 */
@OptIn(ExperimentalTime::class)
fun <T : Any> List<Flow<T>>.mergeTimeLine(extractTime: (T) -> Instant): Flow<List<T>> = flow {
    coroutineScope {
        mergeTimeLineScope(this@mergeTimeLine, extractTime, this@flow)
    }
}

/**
 * Runs [action] once the sequence has been iterated to its end.
 */
fun <T> Sequence<T>.onCompletion(action: () -> Unit): Sequence<T> = sequence {
    for (item in this@onCompletion) {
        yield(item)
    }
    // Not reached if the consumer stops iterating early.
    action()
}
