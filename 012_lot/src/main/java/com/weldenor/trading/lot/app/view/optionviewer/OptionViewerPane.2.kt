/*
 * Reconciles this observable list in place with an ordered fresh list by matching keys. Rows whose
 * key is absent are disposed and removed, new keys get created rows inserted at their fresh index,
 * and existing rows are moved there. Each creation and list mutation runs through fx.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.lot.util.coroutine.fx
import javafx.collections.ObservableList

suspend fun <T, R> ObservableList<R>.smartApply(
    fresh: List<T>,
    create: (T) -> R,
    dispose: (R) -> Unit,
    key1: (T) -> Any,
    key2: (R) -> Any
) {

    // Drop rows whose key no longer appears in the fresh data
    val freshKeySet = fresh.asSequence().map(key1).toSet()
    // Walks backwards so removeAt(i) never shifts a row still waiting to be checked.
    for (i in this.size - 1 downTo 0) {
        val r = this[i]
        if (key2(r) !in freshKeySet) {
            dispose(r)
            fx { this.removeAt(i) }
        }
    }


    // Key -> current row index, kept in sync with every insert and move below
    val indexByKey = HashMap<Any, Int>(this.size * 2).also { map ->
        for (i in this.indices) map[key2(this[i])] = i
    }

    fun shiftRight(from: Int) {
        val it = indexByKey.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e.value >= from) e.setValue(e.value + 1)
        }
    }

    fun shiftLeft(fromExclusive: Int) {
        val it = indexByKey.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e.value > fromExclusive) e.setValue(e.value - 1)
        }
    }


    for (newIdx in fresh.indices) {
        val t = fresh[newIdx]
        val k = key1(t)
        val curIdx = indexByKey[k]

        if (curIdx == null) {
            val created = fx { create(t) }
            fx { this.add(newIdx, created) }
            // Shifting before recording k keeps the new entry from being bumped to newIdx + 1.
            shiftRight(newIdx)
            indexByKey[k] = newIdx
        } else if (curIdx != newIdx) {
            // Example: moving index 3 to 1 lowers keys above 3, raises keys at 1 or higher, then
            // records 1.
            val moved = fx { this.removeAt(curIdx) }
            shiftLeft(curIdx)
            fx { this.add(newIdx, moved) }
            shiftRight(newIdx)
            indexByKey[k] = newIdx
        }
    }
}
