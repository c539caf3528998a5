/*
 * Turns kotlinx Flows into JavaFX observable values, with Boolean and String overloads alongside
 * the generic one. Each overload creates a property holding the initial value. It then launches a
 * coroutine in the context scope that collects the flow and sets every emission on the property
 * inside fx. The launched Job is kept on the property, so collection stops when the scope is
 * cancelled or when dispose is called. After that the property keeps its last value.
 */
package com.weldenor.trading.lot.app.utils

import com.weldenor.trading.lot.util.coroutine.fx

import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.value.ObservableBooleanValue
import javafx.beans.value.ObservableStringValue
import javafx.beans.value.ObservableValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

context(scope: CoroutineScope)
fun Flow<Boolean>.toObservableValue(
    initialValue: Boolean,
): ObservableBooleanValue {
    val value = FlowBooleanObservable(initialValue)
    // The initial value stays visible until the flow emits for the first time; launch returns
    // before collection starts, so the job is stored before any value arrives.
    value.job = scope.launch { collect { fx { value.set(it) } } }
    return value
}

context(scope: CoroutineScope)
fun Flow<String>.toObservableValue(
    initialValue: String,
): ObservableStringValue {
    val value = FlowStringObservable(initialValue)
    value.job = scope.launch { collect { fx { value.set(it) } } }
    return value
}

context(scope: CoroutineScope)
fun <T> Flow<T>.toObservableValue(
    initialValue: T,
): ObservableValue<T> {
    val value = FlowObjectObservable(initialValue)
    value.job = scope.launch { collect { fx { value.set(it) } } }
    return value
}

/**
 * The class is private and the function returns a plain ObservableValue, so callers reach dispose
 * only by casting to FlowObservableValue.
 */
private class FlowObjectObservable<T>(initialValue: T) : SimpleObjectProperty<T>(initialValue), FlowObservableValue {
    var job: Job? = null
    
    /**
     * The job is null only before the extension assigns it, so dispose then does nothing; calling
     * it again is harmless, because cancelling a finished Job has no effect.
     */
    override fun dispose() {
        job?.cancel()
    }
}

private class FlowStringObservable(initialValue: String) : SimpleStringProperty(initialValue), FlowObservableValue {
    var job: Job? = null
    
    override fun dispose() {
        job?.cancel()
    }
}

private class FlowBooleanObservable(initialValue: Boolean) : SimpleBooleanProperty(initialValue), FlowObservableValue {
    var job: Job? = null

    override fun dispose() {
        job?.cancel()
    }
}
