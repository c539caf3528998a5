/*
 * Builds ComboBoxes backed by a caller-supplied or fresh empty observable list, and adds them to a
 * MigPane or Pane.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.control.ComboBox
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

/**
 * The given list becomes the items directly, so later changes to it show in the dropdown.
 */
fun <T> comboBox(
    list: ObservableList<T> = FXCollections.observableArrayList<T>(),
    block: (ComboBox<T>.() -> Unit)? = null,
) = ComboBox<T>(
    /* items = */ list,
).apply {
    block?.invoke(this)
}

/**
 * Here the block runs inside comboBox, so addAndReturn receives none.
 */
fun <T> MigPane.addComboBox(
    list: ObservableList<T> = FXCollections.observableArrayList<T>(),
    constraints: String? = null,
    block: (ComboBox<T>.() -> Unit)? = null,
) = addAndReturn(comboBox(list, block), constraints)

fun <T> Pane.addComboBox(
    list: ObservableList<T> = FXCollections.observableArrayList<T>(),
    block: (ComboBox<T>.() -> Unit)? = null,
) = addAndReturn(comboBox(list, block))
