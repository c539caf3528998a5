/*
 * Builders for JavaFX tables: tableView creates a table and runs its block, the add variants
 * attach it to a pane, and column or addColumn build TableColumns. Cell helpers make text,
 * dropdown and plain cells for cell factories, and row installs a row factory.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.beans.value.ObservableValue
import javafx.collections.ObservableList
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableRow
import javafx.scene.control.TableView
import javafx.scene.control.cell.ComboBoxTableCell
import javafx.scene.layout.Pane
import javafx.util.Callback
import javafx.util.StringConverter
import org.tbee.javafx.scene.layout.MigPane

fun <E> tableView(items: ObservableList<E>? = null, block: (TableView<E>.() -> Unit)? = null): TableView<E> =
    (if (items != null) TableView(items) else TableView<E>()).apply {
        block?.invoke(this)
    }

fun <E> MigPane.addTableView(
    items: ObservableList<E>? = null,
    constraints: String? = null, sCc: String? = null,
    block: (TableView<E>.() -> Unit)? = null
): TableView<E> {
    // The table, block included, is built before it is added. Constraints wins, and sCc is used
    // only when constraints is null.
    return addAndReturn(tableView(items, block), constraints ?: sCc) as TableView<E>
}

fun <E> Pane.addTableView(
    items: ObservableList<E>? = null,
    block: (TableView<E>.() -> Unit)? = null
): TableView<E> {
    return addAndReturn(tableView(items, block)) as TableView<E>
}

fun <E, T> TableView<E>.column(
    text: String? = null,
    cellValueFactory: Callback<TableColumn.CellDataFeatures<E, T>, ObservableValue<T>>? = null,
    cellFactory: Callback<TableColumn<E, T>, TableCell<E, T>>? = null,
    block: (TableColumn<E, T>.() -> Unit)? = null
): TableColumn<E, T> {
    return TableColumn<E, T>(text).apply {
        // Set even when null, while the cell factory below is only replaced when given, so the
        // column otherwise keeps its default cells.
        setCellValueFactory(cellValueFactory)

        cellFactory?.let {
            setCellFactory(it)
        }

        // Runs last, so it can override either factory.
        block?.invoke(this)
    }
}

/**
 * valueFactory is the name some views give the cell value factory; it is taken when
 * cellValueFactory is not given.
 */
fun <E, T> TableView<E>.addColumn(
    text: String? = null,
    cellValueFactory: Callback<TableColumn.CellDataFeatures<E, T>, ObservableValue<T>>? = null,
    cellFactory: Callback<TableColumn<E, T>, TableCell<E, T>>? = null,
    valueFactory: Callback<TableColumn.CellDataFeatures<E, T>, ObservableValue<T>>? = null,
    block: (TableColumn<E, T>.() -> Unit)? = null): TableColumn<E, T> {
    // When both are given, cellValueFactory wins; the column is complete before it joins columns.
    val col =  column(text, cellValueFactory ?: valueFactory, cellFactory, block)
    columns.add(col)

    return col
}

fun <E, T> tableinputcell(converter: StringConverter<T>? = null, block: (MyTextFieldTableCell<E, T>.() -> Unit)? = null): TableCell<E, T> =
    MyTextFieldTableCell<E, T>(converter).apply {
        block?.invoke(this)
    } as TableCell<E, T>


fun <E, T> tabledropdowncell(items: ObservableList<T>, converter: StringConverter<T>? = null, block: (ComboBoxTableCell<E, T>.() -> Unit)? = null): TableCell<E, T> =
    ComboBoxTableCell<E, T>(converter, items).apply {
        block?.invoke(this)
    } as TableCell<E, T>


fun <E, T> tablecell(converter: StringConverter<T>? = null, block: (MyTableCell<E, T>.() -> Unit)? = null) =
    MyTableCell<E, T>().apply {
        block?.invoke(this)
    }

fun <T> TableView<T>.row(block: MyTableRow<T>.() -> Unit) {
    // Replaces any earlier row factory; each row the table creates gets its own MyTableRow with
    // the block applied.
    setRowFactory {
        MyTableRow<T>().apply(block) as TableRow<T>
    }
}
