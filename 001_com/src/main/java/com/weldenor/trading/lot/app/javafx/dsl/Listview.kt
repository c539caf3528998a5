/*
 * Builds ListView nodes and adds them to panes, and gives a ListView a cell factory built from a
 * MyListCell setup block. The listView block runs once, before the add. The column block is kept
 * and runs again for every cell the view asks the factory for.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.collections.ObservableList
import javafx.scene.control.ListView
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

fun <E> listView(items: ObservableList<E>? = null, block: (ListView<E>.() -> Unit)? = null): ListView<E> = ListView<E>(items).apply {
    block?.invoke(this)
}

fun <E> MigPane.addListView(items: ObservableList<E>? = null, constraints: String? = null, block: (ListView<E>.() -> Unit)? = null): ListView<E> = addAndReturn(listView(items, block), constraints)

fun <E> Pane.addListView(items: ObservableList<E>? = null, block: (ListView<E>.() -> Unit)? = null): ListView<E> = addAndReturn(listView(items, block))


/**
 * This replaces any cell factory set earlier, so calling column twice keeps only the last block.
 */
fun <E> ListView<E>.column(block: (MyListCell<E>.() -> Unit)? = null) {
    // The factory returns a new MyListCell on each call and does not use the ListView argument it
    // receives.
    setCellFactory {
        listcell(block)
    }
}

fun <E> listcell(block: (MyListCell<E>.() -> Unit)? = null): MyListCell<E> = MyListCell<E>().apply {
    block?.invoke(this)
}
