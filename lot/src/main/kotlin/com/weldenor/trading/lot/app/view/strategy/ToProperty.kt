package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.FlowBooleanProperty
import com.weldenor.trading.lot.util.coroutine.FlowObjectProperty
import com.weldenor.trading.lot.util.coroutine.FlowStringProperty
import com.weldenor.trading.lot.util.coroutine.toProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/*
 * The strategy screens bridge a flow into a JavaFX property with the screen's scope as receiver,
 * `scope.toProperty(flow)` or `toProperty(flow)` inside the screen; these forward to the
 * context-scoped `flow.toProperty()` of util.coroutine.
 */

fun CoroutineScope.toProperty(flow: Flow<String>, onUpdate: ((String) -> Unit)? = null): FlowStringProperty =
    flow.toProperty(onUpdate)

/**
 * All three overloads erase to the same JVM signature, so distinct JVM names are required.
 */
@JvmName("toBooleanProperty")
fun CoroutineScope.toProperty(flow: Flow<Boolean>, onUpdate: ((Boolean) -> Unit)? = null): FlowBooleanProperty =
    flow.toProperty(onUpdate)

/**
 * The scope receiver only selects these overloads; the bodies do not use it.
 */
@JvmName("toObjectProperty")
fun <T> CoroutineScope.toProperty(flow: Flow<T>, onUpdate: ((T) -> Unit)? = null): FlowObjectProperty<T> =
    flow.toProperty(onUpdate)
