/*
 * Shows the account's open positions in a grouped, selectable JavaFX table and opens the selected
 * legs in OptionStrat through the desktop browser. loadPositions fetches positions from the
 * contract manager and rebuilds the shared rows list: option groups per expiration come first,
 * then stocks and then futures, and the previous selection is carried over. A header label, the
 * OptionStrat button and a tri-state header checkbox are all computed from rows. They stay current
 * because the list's extractor turns every selection toggle into a list change. The symbol combo
 * box and the checkbox cells write selection back into the rows' selectedProperty, and dispose
 * cancels the coroutine scope that runs the loads.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx
import com.weldenor.trading.optionstrat.url.OptionStratUrlBuilder
import java.awt.Desktop
import java.net.URI
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.event.EventHandler
import javafx.scene.control.CheckBox
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableRow
import javafx.scene.control.TableView
import javafx.scene.control.Tooltip
import javafx.util.Callback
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
 * The pane is its own coroutine scope. SupervisorJob keeps one failed load from cancelling later
 * refreshes, and catchWithLogging is installed as the scope's exception handler.
 */
class PositionsPane : MigPane("fill", "[][]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {

    // Extractor so that selection changes of a data row fire list updates
    private val rows = FXCollections.observableArrayList<PositionTableRow> { row ->
        when (row) {
            is PositionTableRow.DataRow -> arrayOf(row.selectedProperty)
            is PositionTableRow.GroupHeader -> emptyArray()
        }
    }

    /**
     * This list is built from rows while rows is still empty, so it starts out empty. It is not
     * bound to rows; loadPositions refills it with setAll on each load.
     */
    val distinctSymbols: ObservableList<Contract> = FXCollections.observableList(
        rows.filterIsInstance<PositionTableRow.DataRow>()
            .map { row -> row.position.contract.getBasisContract() }
            .distinct().toMutableList()
    )

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        // The pane's disable state follows the negated connection state, so the whole pane is
        // greyed out whenever connectedState is false.
        bindFlow(this@PositionsPane, disableProperty(), ConnectionManager.connectedState) { !it }

        addLabel("Offene Positionen") { styleClass += "heading1" }
        addLabel("", "wrap") { textProperty().bind(Bindings.createStringBinding({
            // This recomputes on every rows change, including selection toggles. For example, 3
            // selected data rows give "3 Positionen ausgewählt", and group headers never count.
            when (val count = rows.filterIsInstance<PositionTableRow.DataRow>().count { row -> row.selectedProperty.value }) {
                0 -> "Keine Position ausgewählt"
                1 -> "1 Position ausgewählt"
                else -> "$count Positionen ausgewählt"
            }
        }, rows)) }
        addButton("OptionStrat", constraints = "split 2") {
            // The button is enabled only when the selected rows reduce to exactly one basis
            // contract. Two selected options on the same underlying give a size of 1 and the
            // button is enabled. Zero selections (size 0), or rows from two underlyings (size 2),
            // disable it.
            disableProperty().bind(Bindings.createBooleanBinding({
                rows.filterIsInstance<PositionTableRow.DataRow>().filter { it.selectedProperty.value }
                    .map { it.position.contract.getBasisContract() }
                    .distinct().size != 1
            }, rows))
            managedProperty().bind(visibleProperty())
            onAction = EventHandler {
                val builder = OptionStratUrlBuilder()
                // Each selected position becomes one leg built from its contract, size and average
                // price. Legs are added in table order.
                rows.filterIsInstance<PositionTableRow.DataRow>().filter { it.selectedProperty.value }
                    .map { it.position }
                    .forEach { position -> builder.addLeg(position.contract, position.size, position.averagePrice) }

                // If the builder reports that it cannot build, the click does nothing and no error
                // is shown.
                if (!builder.canBuild()) {
                    return@EventHandler
                }

                val url = builder.buildUrl()

                // On platforms without Desktop support the URL is built but never opened.
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(URI(url))
                }
            }
        }
        addButton("", constraints = "gapleft 8") {
            graphic = FontIcon(FontAwesomeSolid.SYNC_ALT)
            tooltip = Tooltip("Aktualisieren")
            // The refresh click starts a coroutine in this scope and runs loadPositions inside fx,
            // the same path the initial load at the end of init uses.
            onAction = EventHandler { launch { fx { loadPositions() } } }
        }

        addComboBox(distinctSymbols, "wrap") {
            promptText = "Symbol auswählen..."
            converter = object : StringConverter<Contract>() {
                override fun toString(contract: Contract): String {
                    // Entries display as their human-readable symbol. The list content is set
                    // sorted by that same symbol in loadPositions.
                    return contract.getHumanSymbol()
                }

                override fun fromString(string: String): Contract {
                    error("not implemented")
                }

            }

            // Picking a symbol replaces the whole selection, so only rows whose basis contract
            // equals the chosen one end up selected. Clearing the value to null leaves the current
            // selection unchanged.
            valueProperty().addListener { _, _, newValue ->
                if (newValue != null) {
                    rows.filterIsInstance<PositionTableRow.DataRow>().forEach { dataRow ->
                        dataRow.selectedProperty.value = dataRow.position.contract.getBasisContract() == newValue
                    }
                }
            }
        }

        addTableView(rows, "span 2, grow, push") {
            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS

            rowFactory = Callback {
                object : TableRow<PositionTableRow>() {
                    override fun updateItem(item: PositionTableRow?, empty: Boolean) {
                        super.updateItem(item, empty)

                        // Table rows are recycled across items, so style classes left over from
                        // the previous item are removed before the new one is styled.
                        styleClass.removeAll("group-header-row", "even-in-group", "odd-in-group")

                        val cells = childrenUnmodifiable.filterIsInstance<TableCell<*, *>>()
                        // A row that last showed a group header may have had its cells hidden by
                        // layoutChildren. Making them visible again keeps a reused row from
                        // showing blank data cells.
                        cells.forEach { cell -> cell.isVisible = true }

                        when (item) {
                            is PositionTableRow.GroupHeader -> styleClass.add("group-header-row")
                            is PositionTableRow.DataRow -> {
                                // indexInGroup restarts at 0 in every group, so striping restarts
                                // too. The first row under each header is always even-in-group.
                                if (item.indexInGroup % 2 == 0) {
                                    styleClass.add("even-in-group")
                                } else {
                                    styleClass.add("odd-in-group")
                                }
                            }
                            null -> Unit
                        }
                    }

                    override fun layoutChildren() {
                        // Header rows are laid out normally first, so the cells exist and have
                        // their own bounds before they are overridden.
                        if (item is PositionTableRow.GroupHeader && !isEmpty) {
                            super.layoutChildren()

                            // Stretch the cell holding the header text over the whole row and hide the others
                            val cells = childrenUnmodifiable.filterIsInstance<TableCell<*, *>>()
                            // For a header only the Symbol column yields non-empty text, namely
                            // the group label. The other text columns yield "" and the checkbox
                            // cell shows no text, so the first cell with text is the label cell.
                            val headerCell = cells.firstOrNull { it.text.isNullOrEmpty().not() }

                            if (headerCell != null) {
                                // The label cell is stretched from x=0 across the full row width,
                                // so the group title spans every column.
                                headerCell.resizeRelocate(0.0, 0.0, width, height)
                                headerCell.isVisible = true

                                cells.filter { it != headerCell }.forEach { cell -> cell.isVisible = false }
                            }
                        } else {
                            super.layoutChildren()
                        }
                    }
                }
            }

            columns += TableColumn<PositionTableRow, Boolean>("").apply {
                // Min and max are both 32 and resizing is off, so the constrained resize policy
                // leaves this column's width fixed.
                minWidth = 32.0; maxWidth = 32.0
                isResizable = false
                graphic = CheckBox().apply {

                    isAllowIndeterminate = false

                    // The header checkbox mirrors the data rows. For example, 0 of 5 selected
                    // gives unchecked, 5 of 5 gives checked and 2 of 5 gives indeterminate. With
                    // no data rows at all, the first branch applies and the box is unchecked.
                    val updateHeaderState = {
                        val dataRows = rows.filterIsInstance<PositionTableRow.DataRow>()
                        val selectedCount = dataRows.count { it.selectedProperty.value }
                        val totalCount = dataRows.size

                        when {
                            selectedCount == 0 -> {
                                isIndeterminate = false
                                isSelected = false
                            }
                            selectedCount == totalCount -> {
                                isIndeterminate = false
                                isSelected = true
                            }
                            else -> {
                                isIndeterminate = true
                            }
                        }
                    }

                    // Because of the extractor, this listener also fires on every single-row
                    // selection change, not only when rows are replaced.
                    rows.addListener(ListChangeListener { updateHeaderState() })

                    // A click applies the box's new selected state to every data row. Each set
                    // fires the extractor, which re-runs updateHeaderState.
                    onAction = EventHandler {
                        rows.filterIsInstance<PositionTableRow.DataRow>().forEach { row ->
                            row.selectedProperty.set(isSelected)
                        }
                    }
                }

                // A data row supplies its live selectedProperty. A header gets a fresh false
                // property that nothing else references.
                cellValueFactory = Callback { cellData ->
                    when (val item = cellData.value) {
                        is PositionTableRow.DataRow -> item.selectedProperty
                        is PositionTableRow.GroupHeader -> SimpleBooleanProperty(false)
                    }
                }

                cellFactory = Callback {
                    object : TableCell<PositionTableRow, Boolean>() {
                        /**
                         * Each cell owns one checkbox for its whole lifetime and only rebinds it
                         * when the cell is given a different row.
                         */
                        private val checkBox = CheckBox()
                        private var boundProperty: SimpleBooleanProperty? = null

                        init {
                            style = "-fx-alignment: center;"
                        }

                        override fun updateItem(item: Boolean?, empty: Boolean) {
                            super.updateItem(item, empty)

                            // The old bidirectional binding must be removed before rebinding.
                            // Otherwise a recycled cell would keep the previous row's
                            // selectedProperty tied to its checkbox, and clicks would change both
                            // rows.
                            boundProperty?.let { checkBox.selectedProperty().unbindBidirectional(it) }
                            boundProperty = null

                            // The row type is read from tableRow.item rather than from item,
                            // because a header also gets a false Boolean value and would otherwise
                            // look like an unchecked data row.
                            if (empty || tableRow?.item is PositionTableRow.GroupHeader) {
                                graphic = null
                            } else {
                                val dataRow = tableRow?.item as? PositionTableRow.DataRow
                                if (dataRow != null) {
                                    // With a bidirectional binding, a click updates the row's
                                    // selectedProperty and a programmatic change, such as the
                                    // combo box or the header checkbox, updates the checkbox.
                                    checkBox.selectedProperty().bindBidirectional(dataRow.selectedProperty)
                                    boundProperty = dataRow.selectedProperty
                                    graphic = checkBox
                                } else {
                                    graphic = null
                                }
                            }
                        }
                    }
                }
            }
            columns += TableColumn<PositionTableRow, String>("Type").apply {
                setCellValueFactory { cellData ->
                    when (val item = cellData.value) {
                        is PositionTableRow.DataRow -> item.assetType
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }

                standardCellFactory(this)
            }
            columns += TableColumn<PositionTableRow, String>("Symbol").apply {
                setCellValueFactory { cellData ->
                    when (val item = cellData.value) {
                        is PositionTableRow.DataRow -> item.symbol
                        is PositionTableRow.GroupHeader -> SimpleStringProperty(item.label)
                    }
                }

                standardCellFactory(this)
            }
            columns += TableColumn<PositionTableRow, String>("Qty").apply {
                setCellValueFactory { cellData ->
                    when (val item = cellData.value) {
                        is PositionTableRow.DataRow -> item.quantity
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }

                rightAlign(this)
            }
            columns += TableColumn<PositionTableRow, String>("Strike").apply {
                setCellValueFactory { cellData ->
                    when (val item = cellData.value) {
                        is PositionTableRow.DataRow -> item.strike
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }

                rightAlign(this)
            }
            columns += TableColumn<PositionTableRow, String>("Right").apply {
                setCellValueFactory { cellData ->
                    when (val item = cellData.value) {
                        is PositionTableRow.DataRow -> item.right
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }

                standardCellFactory(this)
            }
            columns += TableColumn<PositionTableRow, String>("Expiration").apply {
                setCellValueFactory { cellData ->
                    when (val item = cellData.value) {
                        is PositionTableRow.DataRow -> item.expiration
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }

                standardCellFactory(this)
            }
            columns += TableColumn<PositionTableRow, String>("Avg Price").apply {
                setCellValueFactory { cellData ->
                    when (val item = cellData.value) {
                        is PositionTableRow.DataRow -> item.avgPrice
                        is PositionTableRow.GroupHeader -> SimpleStringProperty("")
                    }
                }

                rightAlign(this)
            }
        }

        launch {
            // The first load runs as soon as the pane is built. If the connection is not up yet,
            // loadPositions returns at once and the table stays empty until a refresh.
            fx { loadPositions() }
        }
    }

    override fun dispose() {
        // Cancelling the scope stops any refresh still in flight. Later launches on this scope
        // will not start.
        cancel()
    }

    suspend fun loadPositions() {
        // While disconnected, rows and distinctSymbols keep whatever they last held.
        if (!ConnectionManager.connectedState.value) {
            return
        }
        // Selection is remembered by contract, not by row object, because every row is rebuilt
        // below. Contracts that equal a selected one are selected again after the reload.
        val selectedContracts = rows
            .filterIsInstance<PositionTableRow.DataRow>()
            .filter { it.selectedProperty.value }
            .map { it.position.contract }
            .toSet()
        // This cast requires the active ContractManager implementation to be TwsContractManager.
        // Any other implementation makes the load throw ClassCastException.
        val manager = ContractManager.impl as TwsContractManager
        val allPositions = manager.getPositions()

        // Only Option, Stock and Future positions get table rows. A position of any other contract
        // type still feeds distinctSymbols at the end.
        val options = allPositions.filter { it.contract is Option }
        val stocks = allPositions.filter { it.contract is Stock }
        val futures = allPositions.filter { it.contract is Future }

        val result = mutableListOf<PositionTableRow>()

        if (options.isNotEmpty()) {
            // Groups are ordered by ascending expiration, with a null expiration sorted last and
            // labelled "No Expiration". For example, expirations B, null and A produce headers for
            // A, then B, then "No Expiration".
            options.groupBy { (it.contract as Option).expiration }
                .toSortedMap(nullsLast(naturalOrder()))
                .forEach { (expiration, positions) ->
                    result += PositionTableRow.GroupHeader("Expirations: ${expiration ?: "No Expiration"}")

                    var rowIndexInGroup = 0
                    positions.forEach { position ->
                        val dataRow = PositionTableRow.DataRow(position, rowIndexInGroup)
                        // This property is set before the row enters rows, so restoring the
                        // selection fires no per-row change events.
                        if (position.contract in selectedContracts) dataRow.selectedProperty.value = true
                        result += dataRow
                        rowIndexInGroup++
                    }
                }
        }

        if (stocks.isNotEmpty()) {
            // The header shows the group size. For example, 3 stock positions give "Stocks & ETFs
            // (3)".
            result += PositionTableRow.GroupHeader("Stocks & ETFs (${stocks.size})")

            var rowIndexInGroup = 0
            stocks.forEach { position ->
                val dataRow = PositionTableRow.DataRow(position, rowIndexInGroup)
                if (position.contract in selectedContracts) dataRow.selectedProperty.value = true
                result += dataRow
                rowIndexInGroup++
            }
        }

        if (futures.isNotEmpty()) {
            result += PositionTableRow.GroupHeader("Futures (${futures.size})")

            var rowIndexInGroup = 0
            futures.forEach { position ->
                val dataRow = PositionTableRow.DataRow(position, rowIndexInGroup)
                if (position.contract in selectedContracts) dataRow.selectedProperty.value = true
                result += dataRow
                rowIndexInGroup++
            }
        }

        // setAll swaps in the complete rebuilt list as a single replacement, so the label, the
        // button state and the header checkbox recompute from the new rows.
        rows.setAll(result)

        // The symbol list holds the basis contract of every position, including types with no
        // group, made distinct and sorted by human symbol.
        distinctSymbols.setAll(allPositions.map { it.contract.getBasisContract() }.distinct().sortedBy { it.getHumanSymbol() })
    }
}
