package com.weldenor.trading.common.desk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Chooses one entry of [source]: [select] picks a key, [chosen] is the key in effect and [value] its entry.
 * A picked key that is not (or no longer) in [source] is not in effect; while nothing in effect is picked,
 * the first key in [source] is chosen, so a single connection or account is chosen without a pick.
 */
class Selection<K, V>(
    private val source: StateFlow<Map<K, V>>,
    scope: CoroutineScope,
) {
    /**
     * Kept even when absent from source, so the pick takes effect again once that key appears.
     */
    private val picked = MutableStateFlow<K?>(null)

    /** The keys there are to choose from, in the order of [source]. */
    val keys: StateFlow<List<K>> = source.map { it.keys.toList() }
        .stateIn(scope, SharingStarted.Eagerly, source.value.keys.toList())

    /** The key in effect, or null when [source] is empty. */
    val chosen: StateFlow<K?> = combine(source, picked) { entries, pick -> resolve(entries, pick) }
        .stateIn(scope, SharingStarted.Eagerly, resolve(source.value, null))

    /** The entry of the key in effect, or null. */
    val value: StateFlow<V?> = combine(source, chosen) { entries, key -> key?.let { entries[it] } }
        .stateIn(scope, SharingStarted.Eagerly, chosen.value?.let { source.value[it] })

    /** Picks [key]; null goes back to the default (the first key). */
    fun select(key: K?) {
        // Not checked against source; a key not there yet leaves the default in effect.
        picked.value = key
    }

    /**
     * A pick present in entries wins, otherwise the first key, or null when empty. With keys a, b
     * and pick c, a is chosen until c appears.
     */
    private fun resolve(entries: Map<K, V>, pick: K?): K? =
        if (pick != null && pick in entries) pick else entries.keys.firstOrNull()
}
