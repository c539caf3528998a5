/*
 * Mirrors StateFlow values into JavaFX properties. Each function launches a coroutine in the
 * context scope on the JavaFX dispatcher, so property writes happen on the FX thread, and it keeps
 * collecting until that scope is cancelled. Because a StateFlow always holds a value, the property
 * is set as soon as collection starts.
 */
package com.weldenor.trading.lot.util.coroutine

import javafx.beans.property.Property
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

context(scope: CoroutineScope)
fun <T> Property<T>.bindFlow(flow: StateFlow<T>) {
    scope.launch(Dispatchers.JavaFx) {
        flow.collect { this@bindFlow.value = it }
    }
}

context(scope: CoroutineScope)
/**
 * The transform runs on the FX thread for every value the flow emits.
 */
fun <T, R> Property<R>.bindFlow(flow: StateFlow<T>, transform: (T) -> R) {
    scope.launch(Dispatchers.JavaFx) {
        flow.collect { this@bindFlow.value = transform(it) }
    }
}

context(scope: CoroutineScope)
fun <A, B, R> Property<R>.bindFlows(flowA: StateFlow<A>, flowB: StateFlow<B>, transform: (A, B) -> R) {
    scope.launch(Dispatchers.JavaFx) {
        // combine emits whenever either flow changes, pairing the new value with the latest value
        // of the other.
        flowA.combine(flowB) { a, b -> transform(a, b) }.collect { this@bindFlows.value = it }
    }
}

context(scope: CoroutineScope)
fun <A, B, C, R> Property<R>.bindFlows(flowA: StateFlow<A>, flowB: StateFlow<B>, flowC: StateFlow<C>, transform: (A, B, C) -> R) {
    scope.launch(Dispatchers.JavaFx) {
        combine(flowA, flowB, flowC) { a, b, c -> transform(a, b, c) }.collect { this@bindFlows.value = it }
    }
}

context(scope: CoroutineScope)
fun <R> Property<R>.bindFlows(flows: Array<StateFlow<*>>, transform: suspend (List<*>) -> R) {
    scope.launch(Dispatchers.JavaFx) {
        // The values list keeps the order of the flows array, and because transform may suspend,
        // the property write waits for it.
        combine(flows.asList()) { values -> transform(values.toList()) }.collect { this@bindFlows.value = it }
    }
}
