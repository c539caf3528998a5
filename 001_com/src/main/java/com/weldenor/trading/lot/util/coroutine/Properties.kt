/*
 * Turns flows into observable properties and a keyed observable list by launching a collector in
 * the context scope and storing its job on the result. Each emission is applied inside fx. A
 * property's optional onUpdate reports changes to the caller. The list version keeps items across
 * emissions by key, so items whose key survives are updated in place and not recreated.
 */
package com.weldenor.trading.lot.util.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

// The updating flag keeps flow-driven sets and listener callbacks from feeding back into each other.
context(scope: CoroutineScope)
fun Flow<String>.toProperty(
    onUpdate: ((String) -> Unit)? = null,
) = FlowStringProperty().apply {
    // The collector runs until the scope or this job is cancelled; the guard stops set(it) from
    // also calling onUpdate.
    job = scope.launch {
        this@toProperty.collect {
            fx {
                if (!updating) {
                    updating = true
                    set(it)
                    updating = false
                }
            }
        }
    }
    if (onUpdate != null) {
        addListener { _, _, newValue ->
            if (!updating) {
                updating = true
                onUpdate.invoke(newValue!!)
                updating = false
            }
        }
    }
}

context(scope: CoroutineScope)
/**
 * All three overloads erase to the same JVM signature on Flow, so distinct JVM names are needed.
 */
@JvmName("toProperty_2")
fun Flow<Boolean>.toProperty(
    onUpdate: ((Boolean) -> Unit)? = null,
) = FlowBooleanProperty().apply {
    job = scope.launch {
        this@toProperty.collect {
            fx {
                if (!updating) {
                    updating = true
                    set(it)
                    updating = false
                }
            }
        }
    }
    if (onUpdate != null) {
        addListener { _, _, newValue ->
            if (!updating) {
                updating = true
                onUpdate.invoke(newValue!!)
                updating = false
            }
        }
    }
}

context(scope: CoroutineScope)
@JvmName("toProperty_3")
fun <T> Flow<T>.toProperty(
    onUpdate: ((T) -> Unit)? = null,
) = FlowObjectProperty<T>().apply {
    job = scope.launch {
        this@toProperty.collect {
            fx {
                if (!updating) {
                    updating = true
                    set(it)
                    updating = false
                }
            }
        }
    }
    if (onUpdate != null) {
        addListener { _, _, newValue ->
            if (!updating) {
                updating = true
                onUpdate.invoke(newValue)
                updating = false
            }
        }
    }
}

context(scope: CoroutineScope)
fun <S, T, K> Flow<List<S>>.toObservableList(
    key: (S) -> K,
    create: (S) -> T,
    update: (T, S) -> Unit,
): FlowObservableList<T> {
    val observable = FlowObservableList<T>()
    // The map outlives single emissions and ties each key to the item created for it.
    val itemByKey = mutableMapOf<K, T>()
    observable.job = scope.launch {
        this@toObservableList.collect { newSource ->
            fx {
                val newKeys = newSource.map(key).toSet()
                // Drops entries whose key vanished, for example old keys a and b with new keys b
                // and c drop a.
                itemByKey.keys.removeAll { it !in newKeys }
                val newItems = newSource.map {
                    val itemKey = key(it)
                    val existingItem = itemByKey[itemKey]
                    if (existingItem != null) {
                        update(existingItem, it)
                        existingItem
                    } else {
                        // A key seen twice in one list reuses the first item, so that object
                        // appears twice.
                        val newItem = create(it)
                        itemByKey[itemKey] = newItem
                        newItem
                    }
                }
                // Compares by identity, so setAll runs only when items or their order change, not
                // after in-place updates.
                if (
                    newItems.size != observable.size ||
                    newItems.indices.any { newItems[it] !== observable[it] }
                ) {
                    observable.setAll(newItems)
                }
            }
        }
    }
    return observable
}
