/*
 * Merges several individually sorted sequences into one lazily sorted sequence using a priority
 * queue of current heads, and finds the last element matching a predicate.
 */
package com.weldenor.trading.common

import java.util.PriorityQueue

/**
 * Each source must already be sorted by comparator; for example, merging [1,4] and [2,3] yields
 * 1,2,3,4.
 */
fun <T> Collection<Sequence<T>>.mergeSorted(
    comparator: Comparator<T>
): Sequence<T> = sequence {
    // Each wrapper holds the current head of one sequence; the queue orders them by that head
    val wrappers = PriorityQueue { pair1: SequenceElementWrapper<T>, pair2: SequenceElementWrapper<T> ->
        comparator.compare(pair1.next, pair2.next)
    }

    this@mergeSorted.forEach { seq ->
        val iter = seq.iterator()
        // Empty sources are skipped, so an empty collection yields an empty sequence.
        if (iter.hasNext()) {
            val p = SequenceElementWrapper(iter.next(), iter)
            if (wrappers.contains(p)) {
                val duplicate = wrappers.first { it == p }
                println("error $duplicate")
            }
            wrappers.add(p)
        }
    }
    while (wrappers.isNotEmpty()) {
        val next = wrappers.first()
        wrappers.remove(next)
        yield(next.next)

        // Only the yielded source is advanced, so the queue holds at most one head per source.
        if (next.iterator.hasNext()) {
            val p = SequenceElementWrapper(next.iterator.next(), next.iterator)
            if (wrappers.contains(p)) {
                println("error")
            }
            wrappers.add(p)
        }
    }
}

/**
 * Walks the whole sequence and returns the last match, or null if nothing matches.
 */
fun <T> Sequence<T>.lastBeforeOrNull(predicate: (T) -> Boolean): T? {
    var found: T? = null
    for (i in this)
        if (predicate(i))
            found = i
    return found
}
