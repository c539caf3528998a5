/*
 * Shows the account's open positions in a grouped table, lets the user tick positions or pick a
 * basis in a combo box, and opens an OptionStrat link for the ticked positions. Positions are
 * loaded once from the TWS contract manager inside this pane's coroutine scope and written into
 * `rows` and `distinctSymbols`. The header label, the OptionStrat button and the combo box all
 * read and write the `selectedProperty` of the data rows. Because `rows` reports selection
 * changes, the bindings recompute whenever a checkbox toggles. `dispose` cancels the scope, and
 * with it any load still running.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.utils.catchWithLogging
import com.weldenor.trading.lot.app.utils.catchWithSentry
import com.weldenor.trading.lot.app.utils.optionstrat.OptionStratUrlBuilder
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.util.coroutine.fx
import java.awt.Desktop
import java.net.URI
import javafx.beans.Observable
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.Node
import javafx.scene.control.CheckBox
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableRow
import javafx.scene.control.TableView
import javafx.util.StringConverter
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane

/**
 * The scope uses a SupervisorJob on Dispatchers.Default, so one failed child coroutine does not
 * cancel its siblings. Uncaught exceptions go to the handler built from catchWithSentry wrapping
 * catchWithLogging. The scope stays alive until `dispose` is called.
 */
class PositionPane(val switchContent: (Node) -> Unit) : MigPane("fill", "[][]"), CoroutineScope by CoroutineScope(
    SupervisorJob() + Dispatchers.Default + catchWithSentry(catchWithLogging())
),
    CloseableView {

    /**
     * The extractor makes the list fire update events when a DataRow's selectedProperty changes.
     * Without it, the bindings below that depend on `rows` would only recompute when rows are
     * added or removed, not when a checkbox is toggled. Group headers expose nothing to observe.
     */
    private val rows: ObservableList<PositionTableRow> = FXCollections.observableArrayList<PositionTableRow> { row ->
        // Data rows notify the list when their selection changes
        when (row) {
            is PositionTableRow.DataRow -> arrayOf<Observable>(row.selectedProperty)
            is PositionTableRow.GroupHeader -> arrayOf<Observable>()
        }
    }
    /**
     * At construction `rows` is still empty, so this list starts empty. `loadPositions` later
     * replaces its content via setAll, which the combo box observes.
     */
    val distinctSymbols: ObservableList<Contract> = FXCollections.observableList(rows.filterIsInstance<PositionTableRow.DataRow>().map { it.position.contract.getBasisContract() }.distinct().toMutableList())

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        addLabel("Offene Positionen") {
            styleClass.add("heading1")
        }

        // The text recounts the selected data rows on every change to `rows`. For example, three
        // ticked rows give "3 Positionen ausgewählt", and zero ticked rows give the "Keine" text.
        addLabel("", "wrap") {
            textProperty().bind(
                Bindings.createStringBinding(
                    {
                        val selectedCount = rows.filterIsInstance<PositionTableRow.DataRow>().count { it.selectedProperty.value }
                        when (selectedCount) {
                            0 -> "Keine Position ausgewählt"
                            1 -> "1 Position ausgewählt"
                            else -> "$selectedCount Positionen ausgewählt"
                        }
                    },
                    rows
                )
            )
        }

        addButton("OptionStrat") {
            disableProperty().bind(
                Bindings.createBooleanBinding(
                    {
                        // Selected rows whose basis contracts are equal count once after
                        // distinct(). No selection, or selections spanning two different bases,
                        // yield a size other than 1 and disable the button.
                        val selectedPositions = rows.filterIsInstance<PositionTableRow.DataRow>()
                            .filter { row -> row.selectedProperty.value }
                            .map { row -> row.position.contract.getBasisContract() }
                            .distinct()

                        // Nicht genau ein Basiswert → deaktivieren
                        selectedPositions.size != 1
                    },
                    rows
                )
            )
            // Ties layout participation to visibility, so a hidden button takes no space in the
            // MigPane.
            managedProperty().bind(visibleProperty())

            setOnAction {
                val dataRows = rows.filterIsInstance<PositionTableRow.DataRow>()
                    .filter { row -> row.selectedProperty.value }

                // The basis comes from the first selected position only. It is the contract itself
                // if that is an Underlying, otherwise the option's underlying. If the first
                // contract is neither, the mapped value is null and the handler returns without
                // doing anything.
                val positions = dataRows.map { row -> row.position }
                // Den gemeinsamen Basiswert holen (weil wir disable haben, sicher genau einer)
                val basis = positions
                    .map { pos -> pos.contract as? Underlying ?: (pos.contract as? Option)?.underlying }
                    .firstOrNull() ?: return@setOnAction

                // This looks up a selected position held directly in the basis. If there is none,
                // the size falls back to 0.0 and the average price to null, which later keeps the
                // basis leg out of the URL.
                val position = positions.firstOrNull { it.contract == basis }
                val basisPosition = Triple(
                    basis,
                    position?.size?.toDouble() ?: 0.0,
                    positions.firstOrNull { it.contract == basis }?.averagePrice?.toDouble()
                )

                // Every selected option becomes a leg with its signed size and average price
                // converted to doubles. Any other selected non-option contracts are not added
                // here.
                val optionPositions = positions
                    .filter { it.contract is Option }
                    .map { pos -> Triple(pos.contract as Option, pos.size.toDouble(), pos.averagePrice.toDouble()) }

                val urlBuilder = OptionStratUrlBuilder()

                // Basiswert hinzufügen
                if (basisPosition.second != 0.0) {
                    // Reached only for a non-zero basis quantity. For example, 100 shares plus two
                    // selected options give three legs, while options alone give two.
                    urlBuilder.addLeg(basis as Contract, basisPosition.second.toXBigNum(), basisPosition.third?.toXBigNum())
                }

                // Optionen hinzufügen
                optionPositions.forEach { (option, qty, avgPrice) ->
                    urlBuilder.addLeg(option, qty.toXBigNum(), avgPrice.toXBigNum())
                }

                // Nothing happens if the builder reports it cannot build. The browser is only
                // opened where java.awt.Desktop is supported; otherwise the click has no visible
                // effect.
                if (urlBuilder.canBuild()) {
                    val url = urlBuilder.buildUrl()
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().browse(URI(url))
                    }
                }
            }
        }

        addComboBox(distinctSymbols, "wrap") {
            promptText = "Symbol auswählen..."
            // The converter is used for display only: each contract is shown by its human symbol.
            // Because fromString throws, this relies on the combo box not being editable.
            converter = object : StringConverter<Contract>() {
                override fun toString(contract: Contract): String {
                    return contract.getHumanSymbol()
                }

                override fun fromString(string: String): Contract {
                    error("not implemented")
                }
            }

            // Picking a symbol replaces the whole selection. Every data row whose basis equals the
            // chosen contract is ticked, and every other data row is unticked. A null value leaves
            // the selection unchanged.
            valueProperty().addListener { _, _, newValue ->
                if (newValue != null) {
                    // Für jedes DataRow prüfen, ob der Contract denselben Basiswert hat
                    rows.filterIsInstance<PositionTableRow.DataRow>().forEach { row ->
                        val contractBase = row.position.contract.getBasisContract()
                        row.selectedProperty.value = contractBase == newValue
                    }
                }
            }
        }

        addTableView(rows, "span 2, grow, push") {

            // Spreads the table width across all columns instead of leaving an empty filler
            // column.
            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS

            setRowFactory {
                object : TableRow<PositionTableRow>() {
                    override fun updateItem(item: PositionTableRow?, empty: Boolean) {
                        super.updateItem(item, empty)
                        // Rows are reused for different items, so the previous item's style
                        // classes must be removed before new ones are added. For the same reason,
                        // cells hidden by a group header's layout are made visible again below.
                        styleClass.removeAll("group-header-row", "even-in-group", "odd-in-group")

                        // Sicherstellen, dass alle Zellen sichtbar sind (wichtig für Reuse)
                        childrenUnmodifiable.filterIsInstance<TableCell<*, *>>().forEach { cell ->
                            cell.isVisible = true
                        }

                        when (item) {
                            is PositionTableRow.GroupHeader -> styleClass.add("group-header-row")
                            is PositionTableRow.DataRow -> {
                                // `indexInGroup` restarts at 0 after each header, so striping
                                // restarts per group. For example, header, rows 0, 1, 2 give even,
                                // odd, even.
                                val idx = item.indexInGroup
                                if (idx % 2 == 0) styleClass.add("even-in-group") else styleClass.add("odd-in-group")
                            }
                            null -> {}
                        }
                    }


                    /**
                     * For a group header, normal layout runs first. Then the first cell with
                     * non-empty text is stretched across the full row width, and all other cells
                     * are hidden. Only the Symbol column supplies text for a header (its label),
                     * so that cell carries the header text.
                     */
                    override fun layoutChildren() {
                        val item = item
                        if (item is PositionTableRow.GroupHeader && !isEmpty) {
                            super.layoutChildren()

                            // Nur eine Zelle in volle Breite strecken (z.B. erste Zelle mit Text)
                            val cells = childrenUnmodifiable.filterIsInstance<TableCell<*, *>>()
                            // If the header label is empty, no cell matches and the row keeps its
                            // normal column layout.
                            val firstVisibleCell = cells.firstOrNull { it.text?.isNotEmpty() == true }

                            firstVisibleCell?.let {
                                it.resizeRelocate(0.0, 0.0, width, height)
                                it.isVisible = true

                                // Andere Zellen ausblenden
                                cells.filter { cell -> cell != firstVisibleCell }.forEach { cell -> cell.isVisible = false }
                            }
                        } else {
                            super.layoutChildren()
                        }
                    }
                }
            }


            // Checkbox Column
            columns.add(TableColumn<PositionTableRow, Boolean>("").apply {
                // Headers get a fresh false property only so the column type fits. Their cell
                // never shows a checkbox.
                setCellValueFactory {
                    when (val row = it.value) {
                        is PositionTableRow.DataRow -> row.selectedProperty
                        is PositionTableRow.GroupHeader -> SimpleBooleanProperty(false)
                    }
                }
                setCellFactory {
                    object : TableCell<PositionTableRow, Boolean>() {
                        private val checkBox = CheckBox()
                        private var boundProperty: SimpleBooleanProperty? = null

                        override fun updateItem(item: Boolean?, empty: Boolean) {
                            super.updateItem(item, empty)
                            // A reused cell must unbind from the previous row's property first.
                            // Otherwise its checkbox would keep toggling an older row's selection
                            // as well.
                            boundProperty?.let { checkBox.selectedProperty().unbindBidirectional(it) }
                            boundProperty = null

                            // Empty cells and cells of header rows show no checkbox. A data row
                            // binds the checkbox both ways, so the combo box and the checkbox stay
                            // in sync.
                            if (empty || tableRow?.item is PositionTableRow.GroupHeader) {
                                graphic = null
                            } else {
                                val row = tableRow?.item as? PositionTableRow.DataRow
                                if (row != null) {
                                    checkBox.selectedProperty().bindBidirectional(row.selectedProperty)
                                    boundProperty = row.selectedProperty
                                    graphic = checkBox
                                } else {
                                    graphic = null
                                }
                            }
                        }
                    }
                }
            })


            columns.add(TableColumn<PositionTableRow, String>("Type").apply {
                setCellValueFactory {
                    when (val row = it.value) {
                        is PositionTableRow.DataRow -> row.assetType
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }
                standardCellFactory()
            })

            columns.add(TableColumn<PositionTableRow, String>("Symbol").apply {
                setCellValueFactory {
                    when (val row = it.value) {
                        is PositionTableRow.DataRow -> row.symbol
                        is PositionTableRow.GroupHeader -> SimpleStringProperty(row.label)
                    }
                }
                standardCellFactory()
            })

            columns.add(TableColumn<PositionTableRow, String>("Qty").apply {
                setCellValueFactory {
                    when (val row = it.value) {
                        is PositionTableRow.DataRow -> row.quantity
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }
                rightAlign()
            })

            columns.add(TableColumn<PositionTableRow, String>("Strike").apply {
                setCellValueFactory {
                    when (val row = it.value) {
                        is PositionTableRow.DataRow -> row.strike
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }
                rightAlign()
            })

            columns.add(TableColumn<PositionTableRow, String>("Right").apply {
                setCellValueFactory {
                    when (val row = it.value) {
                        is PositionTableRow.DataRow -> row.right
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }
                standardCellFactory()
            })

            columns.add(TableColumn<PositionTableRow, String>("Expiration").apply {
                setCellValueFactory {
                    when (val row = it.value) {
                        is PositionTableRow.DataRow -> row.expiration
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }
                standardCellFactory()
            })

            columns.add(TableColumn<PositionTableRow, String>("Avg Price").apply {
                setCellValueFactory {
                    when (val row = it.value) {
                        is PositionTableRow.DataRow -> row.avgPrice
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }
                rightAlign()
            })
        }

        // The initial load runs as a child of this pane's scope. Failures therefore go to the
        // scope's exception handler, and `dispose` cancels a load still in progress.
        launch {
            fx {
                loadPositions()
            }
        }
    }

    /**
     * Cancels the scope and every coroutine launched in it. The owner must call this when the view
     * closes.
     */
    override fun dispose() {
        cancel()
    }

    /**
     * Builds one flat list in a fixed order: option groups by expiration, then stocks, then
     * futures, each preceded by a header row. Positions whose contract is none of these three
     * types get no row, but they still add their basis to `distinctSymbols`.
     */
    private suspend fun loadPositions() {
        // The cast requires the TWS implementation. Any other ContractManager.impl throws
        // ClassCastException, which is reported through the scope's handler.
        val manager = ContractManager.impl as TwsContractManager
        val all = manager.getPositions()

        val rowsList = mutableListOf<PositionTableRow>()
        var currentIndex = 0

        // Optionen
        val options = all.filter { it.contract is Option }

        // Stocks & ETFs
        val stocks = all.filter { it.contract is Stock }

        // Futures
        val futures = all.filter { it.contract is Future }



        // Optionen gruppieren
        if (options.isNotEmpty()) {
            // Groups are sorted by expiration in natural order, with a null expiration last, where
            // it is labelled "No Expiration". Within a group, positions keep the order returned by
            // the manager.
            options.groupBy { (it.contract as Option).expiration }
                .toSortedMap(nullsLast(naturalOrder()))
                .forEach { (expiration, positions) ->
                    rowsList.add(PositionTableRow.GroupHeader("Expirations: ${expiration ?: "No Expiration"}"))
                    // Resetting the index per group keeps the even/odd striping relative to each
                    // header.
                    currentIndex = 0
                    positions.forEach { rowsList.add(PositionTableRow.DataRow(it, currentIndex++)) }
                }
        }

        // Stocks & ETFs gruppieren
        if (stocks.isNotEmpty()) {
            // Stock and future headers carry the group size, e.g. three stocks give "Stocks & ETFs
            // (3)". Option headers show only the expiration.
            rowsList.add(PositionTableRow.GroupHeader("Stocks & ETFs (${stocks.size})"))
            currentIndex = 0
            stocks.forEach { rowsList.add(PositionTableRow.DataRow(it, currentIndex++)) }
        }

        // Futures gruppieren
        if (futures.isNotEmpty()) {
            rowsList.add(PositionTableRow.GroupHeader("Futures (${futures.size})"))
            currentIndex = 0
            futures.forEach { rowsList.add(PositionTableRow.DataRow(it, currentIndex++)) }
        }

        // setAll replaces the content in one change, so the label and button bindings recompute
        // once for the new rows.
        rows.setAll(rowsList)
        // Duplicate bases are removed by equals, and the rest are sorted by human symbol for the
        // combo box.
        distinctSymbols.setAll(
            all.map { it.contract.getBasisContract() }
                .distinct()
                .sortedBy { it.getHumanSymbol() }
        )
    }
}
