/*
 * Lazily merges iterators, each already sorted by the comparator, into one sorted iterator, using
 * a priority queue that holds one pending head per source.
 */
package com.weldenor.trading.common

import java.util.PriorityQueue

fun <T> Collection<Iterator<T>>.mergeSorted(comparator: Comparator<T>): Iterator<T> =
    sequence {
        val iterators =
            PriorityQueue<IteratorElementWrapper<T>>(
                compareBy(comparator) { it.next },
            )

        forEach {
            if (it.hasNext()) {
                iterators.add(IteratorElementWrapper(it.next(), it))
            }
        }

        while (iterators.isNotEmpty()) {
            val next = iterators.poll()!!
            yield(next.next)
            // Refilling from the source just drawn lets its next head compete with the others.
            if (next.iterator.hasNext()) {
                iterators.add(IteratorElementWrapper(next.iterator.next(), next.iterator))
            }
        }
    }.iterator()
