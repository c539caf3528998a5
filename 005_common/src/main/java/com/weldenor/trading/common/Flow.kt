/*
 * Unwraps flows of Result values and merges several flows into one stream ordered by a time key;
 * mergeTimeLine reads each flow through its own channel, keeps one pending item per channel in a
 * priority queue, and groups consecutive items with equal times into emitted lists.
 */
package com.weldenor.trading.common

import java.util.PriorityQueue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.produceIn

fun <T> Flow<Result<T>>.dewrapExceptionAndThrow(): Flow<T> =
        map {
            // A failed Result rethrows its original exception.
            it.getOrThrow()
        }

@OptIn(ExperimentalCoroutinesApi::class)
/**
 * A lot like Observable.combineLatest, only grouping flows by time instead of position in the flow list
 */
fun <T : kotlin.Any> List<Flow<T>>.mergeTimeLine(
        extractTime: (T) -> Comparable<*>?
): Flow<List<T>> = flow {
    data class FlowItemWrapper<E>(
            val next: E,
            val channel: ReceiveChannel<E>
    )

    coroutineScope {
        val results = mutableListOf<T>()
        /**
         * Holds one head item per open channel, smallest time first; a channel whose flow has
         * ended is not re-added.
         */
        val channels = PriorityQueue<FlowItemWrapper<T>>(compareBy { extractTime.invoke(it.next) })
        try {
            for (flow in this@mergeTimeLine) {
                val channel = flow.produceIn(this)
                // An empty flow gives no successful receive, so it never enters the queue.
                val result = channel.receiveCatching()
                if (result.isSuccess) {
                    channels.add(FlowItemWrapper(result.getOrThrow(), channel))
                }
            }
            while (channels.isNotEmpty()) {
                val wrapper = channels.poll()
                val result = wrapper.next
                val nextResult = wrapper.channel.receiveCatching()
                if (nextResult.isSuccess) {
                    channels.add(FlowItemWrapper(nextResult.getOrThrow(), wrapper.channel))
                }
                // Equal times join the current group, so times 1, 1, 2 emit [a, b] and later [c].
                if (results.isNotEmpty() && extractTime.invoke(results.first()) != extractTime.invoke(result)) {
                    this@flow.emit(results.toList())
                    results.clear()
                    results.add(result)
                } else {
                    results.add(result)
                }
            }
            if (results.isNotEmpty()) {
                this@flow.emit(results.toList())
            }
        } finally {
            // Channels still queued, for example after a failed emit, are cancelled here.
            channels.forEach { c -> c.channel.cancel() }
        }
    }
}
