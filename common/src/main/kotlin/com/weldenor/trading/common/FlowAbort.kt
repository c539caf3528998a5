package com.weldenor.trading.common

import java.util.PriorityQueue
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.produceIn

/**
 * Thrown by a collector to stop collecting a flow early (no more elements needed); [owner] is the
 * collector that threw it, so the operator that catches it can tell its own abort apart.
 */
class AbortFlowException(val owner: Any? = null) : CancellationException("Flow was aborted, no more elements needed")

/**
 * Emits the items of [flows] grouped by time: each flow is read in order, the earliest pending item
 * is taken next, and consecutive items of equal time are emitted together as one list. Runs in
 * [scope], which owns the producers of the flows; they are cancelled when it ends.
 */
internal suspend fun <T : Any> CoroutineScope.mergeTimeLineScope(
    flows: List<Flow<T>>,
    extractTime: (T) -> Instant,
    collector: FlowCollector<List<T>>,
) {
    class Pending(val next: T, val channel: ReceiveChannel<T>)

    /**
     * Ordered by the time of each flow's next item; items of equal time from different flows leave
     * the queue in no fixed order.
     */
    val queue = PriorityQueue<Pending>(compareBy { extractTime(it.next) })
    try {
        for (flow in flows) {
            val channel = flow.produceIn(this)
            channel.receiveCatching().getOrNull()?.let { queue.add(Pending(it, channel)) }
        }
        var group = mutableListOf<T>()
        while (queue.isNotEmpty()) {
            val pending = queue.poll()
            // Each flow keeps at most one item in the queue; its next item is fetched before the
            // current one is grouped, which may suspend.
            pending.channel.receiveCatching().getOrNull()?.let { queue.add(Pending(it, pending.channel)) }
            // Example: items at times 1, 1, 2 go out as two lists: both items at 1, then the one
            // at 2.
            if (group.isNotEmpty() && extractTime(group.first()) != extractTime(pending.next)) {
                collector.emit(group)
                group = mutableListOf()
            }
            group.add(pending.next)
        }
        if (group.isNotEmpty()) collector.emit(group)
    } finally {
        queue.forEach { it.channel.cancel() }
    }
}
