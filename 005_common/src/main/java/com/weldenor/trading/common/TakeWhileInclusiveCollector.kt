package com.weldenor.trading.common

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] which takes while a [predicate] is true, inclusive of the element on which
 * the [predicate] returned false.
 * @param downstream The downstream [FlowCollector] to emit to.
 * @param predicate The predicate used to determine whether the flow should continue to be collected.
 */
internal class TakeWhileInclusiveCollector<T>(
    private val downstream: FlowCollector<T>,
    private val predicate: suspend (T) -> Boolean
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Emitting before testing makes the element that fails the predicate the last one
        // delivered, so with a predicate of x less than 3, input 1, 2, 3, 4 yields 1, 2, 3.
        downstream.emit(value)
        if (!predicate(value)) {
            // Throwing stops upstream collection; the operator using this collector must catch it
            // to end the flow quietly.
            throw AbortFlowException()
        }
    }
}
