/*
 * Shows the open positions of every connected account in a checkable table and lets the user send
 * the checked ones to OptionStrat as a strategy. loadPositions reads the positions, groups them
 * into header and data rows, and puts them into the shared rows list; the symbol picker gets the
 * distinct underlying contracts. The count label, the OptionStrat button and the header checkbox
 * all work from rows, whose extractor makes a checkbox toggle count as a list change. Coroutines
 * run in the view's own scope, and dispose cancels it.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.tool.openURL
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx
import com.weldenor.trading.optionstrat.url.OptionStratUrlBuilder
import javafx.beans.Observable
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.css.PseudoClass
import javafx.scene.control.CheckBox
import javafx.scene.control.TableColumn
import javafx.scene.control.TableRow
import javafx.scene.control.TableView
import javafx.scene.control.Tooltip
import javafx.scene.control.cell.CheckBoxTableCell
import javafx.util.StringConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.kordamp.ikonli.fontawesome6.FontAwesomeSolid
import org.kordamp.ikonli.javafx.FontIcon
import org.tbee.javafx.scene.layout.MigPane

/**
 * The whole pane is disabled while ConnectionManager reports no connection, and an initial load is
 * started at the end of init.
 */
class PositionsView : MigPane("fill", "[][]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
    CloseableView {
    /**
     * The extractor makes rows fire a change whenever a DataRow's selectedProperty flips, not only
     * when rows are added or removed. The bindings and listener below depend on this to recount
     * selections. GroupHeader rows expose nothing, so they never trigger such updates.
     */
    private val rows = FXCollections.observableArrayList<PositionTableRow> { row ->
        when (row) {
            is PositionTableRow.DataRow -> arrayOf<Observable>(row.selectedProperty)
            is PositionTableRow.GroupHeader -> arrayOf<Observable>()
        }
    }
    /**
     * At construction rows is still empty, so this starts as an empty list. loadPositions refills
     * it in place, which keeps the combo box bound to the same list.
     */
    val distinctSymbols = FXCollections.observableList(rows.filterIsInstance<PositionTableRow.DataRow>()
        .map { it.position.contract.basisContract }.distinct().toMutableList())

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")
        disableProperty().bindFlow(ConnectionManager.connectedState) { !it }
        addLabel {
            i18nText("positions.title.heading")
            styleClass.add("heading1")
        }
        // Shows how many data rows are checked, using a separate text for zero, one and many; the
        // many text gets the count as its argument. For example, 3 checked rows give the many text
        // with 3. Because rows and the locale are dependencies, the text is recomputed on each
        // checkbox toggle and on each language switch.
        addLabel("", "wrap") {
            textProperty().bind(
                Bindings.createStringBinding({
                    when (rows.filterIsInstance<PositionTableRow.DataRow>()
                        .count { it.selectedProperty.value }) {
                        0 -> optionViewerString("positions.selectedNone.label")
                        1 -> optionViewerString("positions.selectedOne.label")
                        else -> optionViewerFormat("positions.selectedMany.label",
                            rows.filterIsInstance<PositionTableRow.DataRow>()
                                .count { it.selectedProperty.value })
                    }
                }, rows, I18n.localeProperty)
            )
        }
        addSeparator("growx, span 2, wrap")
        addButton("OptionStrat", constraints = "split 2") {
            // Enabled only when the checked rows share exactly one underlying contract. Two
            // checked options on the same underlying give a size of 1 and enable it. Checking
            // nothing gives 0, and mixing underlyings gives 2 or more; both disable it.
            disableProperty().bind(Bindings.createBooleanBinding(
                { rows
                        .filterIsInstance<PositionTableRow.DataRow>()
                        .filter { it.selectedProperty.value }
                        .map { it.position.contract.basisContract }
                        .distinct().size != 1
                }, rows))
            // Binding managed to visible lets the layout drop the button's space whenever it is
            // hidden.
            managedProperty().bind(visibleProperty())
            // Each checked position becomes one leg, with its contract, size and average price. If
            // the builder reports it cannot build a URL, nothing is opened.
            setOnAction {
                val builder = OptionStratUrlBuilder()
                rows.filterIsInstance<PositionTableRow.DataRow>()
                    .filter { it.selectedProperty.value }
                    .map { it.position }
                    .forEach { position ->
                        builder.addLeg(position.contract, position.size, position.averagePrice)
                    }
                if (!builder.canBuild()) return@setOnAction
                val url = builder.buildUrl()
                openURL(url)
            }
        }

        addButton("", constraints = "gapleft 8") {
            graphic = FontIcon(FontAwesomeSolid.SYNC_ALT)
            tooltip = Tooltip().apply {
                textProperty().bind(optionViewerText("positions.refresh.tooltip"))
            }
            // Reloads on demand from the view's scope, so dispose cancels a refresh that is still
            // running.
            setOnAction { launch { fx { loadPositions() } } }
        }

        addComboBox(distinctSymbols, "wrap") {
            promptTextProperty().bind(optionViewerText("positions.symbolSelect.prompt"))
            // Shows each contract by its symbol, with an empty string for null. fromString always
            // returns null, so typed text is never turned back into a contract.
            converter = object : StringConverter<Contract>() {
                override fun toString(contract: Contract?): String = contract?.symbol ?: ""

                override fun fromString(string: String?): Contract? = null
            }
            // Picking an underlying replaces the whole selection: rows on that underlying are
            // checked and all others are unchecked. A null value is ignored, so existing checks
            // stay as they are.
            valueProperty().addListener { _, _, newValue ->
                if (newValue != null) {
                    rows.filterIsInstance<PositionTableRow.DataRow>()
                        .forEach {
                            it.selectedProperty.value = it.position.contract.basisContract == newValue
                        }
                }
            }
        }

        addTableView(rows, "span 2, grow, push") {
            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS
            // Rows are reused for different items, so the group-header pseudo-class is set or
            // cleared on every update. Otherwise a recycled header row would keep its header
            // styling. The CSS can then style header rows separately.
            setRowFactory {
                object : TableRow<PositionTableRow>() {
                    override fun updateItem(item: PositionTableRow?, empty: Boolean) {
                        super.updateItem(item, empty)
                        pseudoClassStateChanged(PseudoClass.getPseudoClass("group-header"),
                            !empty && item is PositionTableRow.GroupHeader)
                    }
                }
            }

            TableColumn<PositionTableRow, Boolean>("").apply {
                minWidth = 32.0
                maxWidth = 32.0
                isResizable = false

                val box = CheckBox()
                box.isAllowIndeterminate = false
                // Sets the header checkbox from the data rows: unchecked when none are checked,
                // checked when all are, indeterminate otherwise. An empty table has 0 checked out
                // of 0, so it hits the first branch and shows unchecked.
                val updateHeaderState = {
                    val dataRows = rows.filterIsInstance<PositionTableRow.DataRow>()
                    val selectedCount = dataRows.count { it.selectedProperty.value }
                    val totalCount = dataRows.size

                    when {
                        selectedCount == 0 -> {
                            box.isIndeterminate = false
                            box.isSelected = false
                        }
                        selectedCount == totalCount -> {
                            box.isIndeterminate = false
                            box.isSelected = true
                        }
                        else -> {
                            box.isIndeterminate = true
                        }
                    }
                }

                // Because of the extractor on rows, this runs both after a reload and after every
                // single checkbox toggle in the table.
                rows.addListener { _: ListChangeListener.Change<out PositionTableRow> ->
                    updateHeaderState()
                }

                // A click on the header box applies its new state to every data row. With
                // isAllowIndeterminate false, a click moves the box to plain checked or unchecked,
                // never to indeterminate.
                box.setOnAction {
                    rows.filterIsInstance<PositionTableRow.DataRow>().forEach { it.selectedProperty.value = box.isSelected }
                }

                graphic = box

                // Data rows return their own selectedProperty, so a checkbox click in the cell
                // writes straight into the row model. Group headers get a fresh, unrelated false
                // property.
                setCellValueFactory { cellData ->
                    when (val row = cellData.value) {
                        is PositionTableRow.DataRow -> row.selectedProperty
                        is PositionTableRow.GroupHeader -> SimpleBooleanProperty(false)
                    }
                }

                setCellFactory {
                    // Group header rows get no checkbox
                    object : CheckBoxTableCell<PositionTableRow, Boolean>() {
                        /**
                         * super.updateItem installs the checkbox first, and it is then removed for
                         * header rows. Checking tableRow.item handles cells that move between
                         * header and data rows.
                         */
                        override fun updateItem(item: Boolean?, empty: Boolean) {
                            super.updateItem(item, empty)
                            if (tableRow?.item is PositionTableRow.GroupHeader) {
                                graphic = null
                            }
                        }
                    }
                }

                this@addTableView.columns.add(this)
            }

            TableColumn<PositionTableRow, String>().apply {
                textProperty().bind(optionViewerText("positions.type.column"))
                setCellValueFactory { data ->
                    when (val row = data.value) {
                        is PositionTableRow.DataRow -> row.assetType
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }
                standardCellFactory()
                this@addTableView.columns.add(this)
            }

            TableColumn<PositionTableRow, String>().apply {
                textProperty().bind(optionViewerText("positions.symbol.column"))
                // The symbol column is the only one where a group header shows text, namely its
                // label. All other columns leave header cells blank.
                setCellValueFactory { data ->
                    when (val row = data.value) {
                        is PositionTableRow.DataRow -> row.symbol
                        is PositionTableRow.GroupHeader -> SimpleStringProperty(row.label)
                    }
                }
                standardCellFactory()
                this@addTableView.columns.add(this)
            }

            TableColumn<PositionTableRow, String>().apply {
                textProperty().bind(optionViewerText("positions.qty.column"))
                setCellValueFactory { data ->
                    when (val row = data.value) {
                        is PositionTableRow.DataRow -> row.quantity
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }
                rightAlign()
                this@addTableView.columns.add(this)
            }

            TableColumn<PositionTableRow, String>().apply {
                textProperty().bind(optionViewerText("positions.strike.column"))
                setCellValueFactory { data ->
                    when (val row = data.value) {
                        is PositionTableRow.DataRow -> row.strike
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }
                rightAlign()
                this@addTableView.columns.add(this)
            }

            TableColumn<PositionTableRow, String>().apply {
                textProperty().bind(optionViewerText("positions.right.column"))
                setCellValueFactory { data ->
                    when (val row = data.value) {
                        is PositionTableRow.DataRow -> row.right
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }
                standardCellFactory()
                this@addTableView.columns.add(this)
            }

            TableColumn<PositionTableRow, String>().apply {
                textProperty().bind(optionViewerText("positions.expiration.column"))
                setCellValueFactory { data ->
                    when (val row = data.value) {
                        is PositionTableRow.DataRow -> row.expiration
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }
                standardCellFactory()
                this@addTableView.columns.add(this)
            }

            TableColumn<PositionTableRow, String>().apply {
                textProperty().bind(optionViewerText("positions.avgPrice.column"))
                setCellValueFactory { data ->
                    when (val row = data.value) {
                        is PositionTableRow.DataRow -> row.avgPrice
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }
                rightAlign()
                this@addTableView.columns.add(this)
            }
        }

        launch { fx { loadPositions() } }
    }

    /**
     * Cancelling the scope stops pending loads so they don't write into a closed view. The scope
     * cannot be used again afterwards.
     */
    override fun dispose() {
        cancel()
    }

    /**
     * When there is no connection, it returns at once and leaves the current rows unchanged.
     */
    private suspend fun loadPositions() {
        if (!ConnectionManager.connectedState.value) return

        // The checked contracts are remembered so that a reload keeps them checked. Rows are
        // matched by contract equality, because the old row objects are discarded.
        val selectedContracts = rows.filterIsInstance<PositionTableRow.DataRow>()
            .filter { it.selectedProperty.value }
            .map { it.position.contract }
            .toSet()

        // Positions from all accounts are merged into one list. An account without a portfolio
        // contributes no positions.
        val positions = ConnectionManager.connections.accounts.value.values
            .flatMap { connectionAccount ->
                connectionAccount.portfolio?.getPositions(connectionAccount.number) ?: emptyList()
            }

        // Only options, stocks and futures get rows. The combo box below is filled from all
        // positions, so an underlying with only other kinds of contract can appear there without
        // any table rows.
        val optionPositions = positions.filter { it.contract is Option }
        val stockPositions = positions.filter { it.contract is Stock }
        val futurePositions = positions.filter { it.contract is Future }

        val tableRows = mutableListOf<PositionTableRow>()
        // Restarts at 0 for every group, so each DataRow's index is its position within its own
        // group, not within the table.
        var rowIndex: Int

        if (optionPositions.isNotEmpty()) {
            // Expiration dates are sorted ascending, with options lacking an expiration grouped
            // last. For example, two options expiring on one date, one with no expiration and one
            // stock give: header for the date, rows 0 and 1, the no-expiration header, row 0, the
            // stocks header with count 1, row 0.
            val optionsByDate = optionPositions.groupBy {
                val option = it.contract as Option
                option.expiration
            }.toSortedMap(nullsLast(naturalOrder()))

            optionsByDate.forEach { (date, posList) ->
                val dateStr = date?.toString() ?: optionViewerString("positions.noExpiration.label")
                tableRows.add(PositionTableRow.GroupHeader(
                    optionViewerFormat("positions.groupExpirations.label", dateStr)
                ))

                rowIndex = 0
                posList.forEach { position ->
                    val dataRow = PositionTableRow.DataRow(position, rowIndex++)
                    if (position.contract in selectedContracts) {
                        dataRow.selectedProperty.value = true
                    }
                    tableRows.add(dataRow)
                }
            }
        }

        // Stocks and futures each get a single header that shows how many positions it holds.
        // Their groups follow the option groups in the order stocks, then futures.
        if (stockPositions.isNotEmpty()) {
            tableRows.add(PositionTableRow.GroupHeader(
                optionViewerFormat("positions.groupStocks.label", stockPositions.size)
            ))
            rowIndex = 0
            stockPositions.forEach { position ->
                val dataRow = PositionTableRow.DataRow(position, rowIndex++)
                if (position.contract in selectedContracts) {
                    dataRow.selectedProperty.value = true
                }
                tableRows.add(dataRow)
            }
        }

        if (futurePositions.isNotEmpty()) {
            tableRows.add(PositionTableRow.GroupHeader(
                optionViewerFormat("positions.groupFutures.label", futurePositions.size)
            ))
            rowIndex = 0
            futurePositions.forEach { position ->
                val dataRow = PositionTableRow.DataRow(position, rowIndex++)
                if (position.contract in selectedContracts) {
                    dataRow.selectedProperty.value = true
                }
                tableRows.add(dataRow)
            }
        }

        // Replacing everything in one call fires a single list change. The label, button and
        // header checkbox then recompute once for the new rows.
        rows.setAll(tableRows)
        // Update combo box with distinct underlying symbols
        distinctSymbols.setAll(positions.map { it.contract.basisContract }.distinct().sortedBy { it.symbol })
    }
}
