/*
 * Shows a table of trade executions with a toolbar of filters and a context menu, and lets the
 * user drag rows out or drop assigned executions back in. The toolbar controls only write into
 * properties of mc: the source filter, two visibility checkboxes and the search text. The table
 * displays mc.sortedExecutions, and its comparator and selection model are bound back into mc.
 * Menu items and drag-and-drop hand the selected rows to mc methods. The pane owns a coroutine
 * scope whose job is given to mc, and dispose cancels that job.
 */
package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMenuItem
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addSeparatorMenuItem
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.javafx.dsl.addToggleButton
import com.weldenor.trading.lot.app.javafx.dsl.row
import com.weldenor.trading.lot.app.javafx.dsl.setContextMenu
import com.weldenor.trading.lot.app.javafx.dsl.tablecell
import com.weldenor.trading.lot.app.ui.dragndrop.DragDropRegistry
import com.weldenor.trading.lot.app.ui.dragndrop.enableDrag
import com.weldenor.trading.lot.app.ui.dragndrop.enableDrop
import com.weldenor.trading.lot.app.utils.toObservableValue
import com.weldenor.trading.lot.app.view.assignment.item.ExecutionAssignableUI
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.pnlVisibleFlow
import com.weldenor.trading.lot.app.view.helper.showAccountName
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.common.coroutine.catchWithLogging

import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.control.SelectionMode
import javafx.scene.control.TableColumn
import javafx.scene.control.ToggleGroup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job

import org.tbee.javafx.scene.layout.MigPane

/**
 * The layout has one growing column and two rows: the toolbar, then the table, which takes the
 * remaining height. The pane is also its own CoroutineScope on Dispatchers.IO, and its
 * SupervisorJob keeps one failed child coroutine from cancelling its siblings.
 */
class UnassignedExecutionsPane : MigPane("fill, ins 0 0 0 10", "[grow]", "[][grow]"), CoroutineScope by CoroutineScope(
    SupervisorJob() + Dispatchers.IO + catchWithLogging()
), CloseableView {
    /**
     * mc is built with the job of this pane's own scope, the same job that dispose cancels.
     */
    private val mc = UnassignedExecutionPaneMC(coroutineContext.job)

    init {
        // ToolBar
        addMigPane("ins 0", "[][][][][][grow][]", "", "growx, wrap") {
            addLabel(constraints = "gapright 10") {
                i18nText("assignment.unassigned.heading")
                styleClass += "heading2"
            }
            // Source Filter ToggleGroup (All | TWS | Flex)
            val sourceGroup = ToggleGroup()
            addToggleButton(constraints = "gapright 2") {
                i18nText("assignment.unassigned.filter.all")
                toggleGroup = sourceGroup
                styleClass += "source-chip"; isSelected = true
                // "All" stores null in the filter rather than a source name, while the other two
                // chips store their literal labels.
                setOnAction { mc.sourceFilter.value = null }
            }
            addToggleButton("TWS", constraints = "gapright 2").apply {
                this.toggleGroup = sourceGroup; styleClass += "source-chip"
                setOnAction { mc.sourceFilter.value = "TWS" }
            }
            addToggleButton("Flex").apply {
                this.toggleGroup = sourceGroup; styleClass += "source-chip"
                setOnAction { mc.sourceFilter.value = "Flex" }
            }

            // Show Assigned Toggle
            addCheckBox(constraints = "gapleft 8") {
                i18nText("assignment.unassigned.showAssigned.check")
                // bindBidirectional on the next line copies mc.showAssigned into the checkbox, so
                // the initial state comes from mc and not from this assignment.
                isSelected = false
                selectedProperty().bindBidirectional(mc.showAssigned)
            }

            addCheckBox(constraints = "gapleft 8") {
                i18nText("assignment.unassigned.showIgnored.check")
                selectedProperty().bindBidirectional(mc.showIgnored)
            }

            // Search
            addTextField(constraints = "growx, gapleft 8") {
                promptTextProperty().bind(assignmentText("assignment.search.prompt"))
                textProperty().bindBidirectional(mc.searchTextProperty)
            }

            // Count
            addLabel("", constraints = "gapleft 8") {
                // The binding depends on both the list and the locale, so the count text updates
                // when rows change and when the language switches. With 3 rows it shows
                // assignmentFormat("assignment.unassigned.count", 3).
                textProperty().bind(Bindings.createStringBinding({
                    assignmentFormat("assignment.unassigned.count", mc.filteredExecutions.size)
                }, mc.filteredExecutions, I18n.localeProperty))
                styleClass += "count-label"
            }
        }

        // Execution Table
        addTableView(mc.sortedExecutions, "grow, push") {
            // The table's comparator drives the sorted list, so a header click reorders
            // mc.sortedExecutions itself rather than a private copy.
            mc.sortedExecutions.comparatorProperty().bind(comparatorProperty())
            // Binding mc's property to the table's gives mc the table's selection model as its
            // initial value.
            mc.selectionModelProperty.bindBidirectional(selectionModelProperty())
            // Multiple selection is needed because most menu actions and dragging act on several
            // rows at once.
            selectionModel.selectionMode = SelectionMode.MULTIPLE

            // The column sorts on epoch seconds, and a missing timestamp becomes 0, so it sorts as
            // the oldest. The cell shows the row's formattedTimestamp string instead of the
            // number.
            val timestampCol = addColumn<ExecutionAssignableUI, Long>(cellValueFactory = {
                SimpleObjectProperty(it.value.timestamp?.epochSeconds ?: 0L)
            }, cellFactory = {
                tablecell {
                    onUpdateItem = { item, empty ->
                        setText(if (!empty && item != null) tableRow?.item?.formattedTimestamp else null)
                    }
                }
            }) {
                i18nText("assignment.column.timestamp")
                prefWidth = 130.0; sortType = TableColumn.SortType.DESCENDING
            }
            // Adding the column to sortOrder sorts the table by timestamp on first display, newest
            // first because of DESCENDING.
            sortOrder.add(timestampCol)

            addColumn<ExecutionAssignableUI, String>(cellValueFactory = { SimpleObjectProperty(it.value.symbol) }) {
                i18nText("assignment.column.symbol"); prefWidth = 100.0
            }

            // A missing account is shown as an en dash.
            addColumn<ExecutionAssignableUI, String>(cellValueFactory = { SimpleObjectProperty(it.value.accountId ?: "\u2013") }) {
                i18nText("assignment.column.account"); prefWidth = 100.0; showAccountName()
            }

            // A missing size becomes ZERO, so sorting never compares a null.
            addColumn<ExecutionAssignableUI, XBigNum>(cellValueFactory = { SimpleObjectProperty(it.value.size ?: XBigNum.ZERO) }, cellFactory = {
                tablecell {
                    onUpdateItem = { item, empty ->
                        setText(if (!empty && item != null) item.toString() else null); style = "-fx-alignment: CENTER-RIGHT;"
                    }
                }
            }) { i18nText("assignment.column.size"); prefWidth = 70.0 }

            addColumn<ExecutionAssignableUI, XBigNum?>(cellValueFactory = { SimpleObjectProperty(it.value.price) }, cellFactory = {
                tablecell {
                    onUpdateItem = { item, empty ->
                        setText(if (empty) null else item?.toString() ?: "\u2013"); style = "-fx-alignment: CENTER-RIGHT;"
                    }
                }
            }) { i18nText("assignment.column.price"); prefWidth = 80.0 }

            // Commission (PNL mode only)
            addColumn<ExecutionAssignableUI, XBigNum?>(cellValueFactory = { SimpleObjectProperty(it.value.commission) }, cellFactory = {
                tablecell {
                    onUpdateItem = { item, empty ->
                        setText(if (empty) null else item?.toString() ?: "\u2013"); style = "-fx-alignment: CENTER-RIGHT;"
                    }
                }
            }) {
                i18nText("assignment.column.commission"); prefWidth = 70.0
                visibleProperty().bind(pnlVisibleFlow.toObservableValue(true))
            }

            addColumn<ExecutionAssignableUI, String>(cellValueFactory = { SimpleObjectProperty(it.value.source) }) {
                i18nText("assignment.column.source"); prefWidth = 80.0
            }

            // Context Menu
            setContextMenu {
                addMenuItem("") {
                    i18nText("assignment.menu.newTrade")
                    // The action sends the selected rows, converted to assignable items, to mc.
                    // The disable binding lists selectedItems as its dependency so it is
                    // re-evaluated on every selection change.
                    setOnAction { mc.createTrade(selectionModel.selectedItems.map { it.toExecutionAssignableItem() }) }
                    disableProperty().bind(Bindings.createBooleanBinding({ selectionModel.selectedItems.isEmpty() }, selectionModel.selectedItems))
                }
                addSeparatorMenuItem()

                // Group / Ungroup
                addMenuItem("") {
                    i18nText("assignment.unassigned.menu.group")
                    // toList() passes a snapshot of the selection, not the live selection list.
                    setOnAction { mc.group(this@addTableView.selectionModel.selectedItems.toList()) }
                    disableProperty().bind(Bindings.createBooleanBinding({ !mc.canGroup(this@addTableView.selectionModel.selectedItems) }, selectionModel.selectedItems))
                }
                addMenuItem("") {
                    i18nText("assignment.unassigned.menu.ungroup")
                    setOnAction { mc.ungroup(this@addTableView.selectionModel.selectedItems.toList()) }
                    disableProperty().bind(Bindings.createBooleanBinding({
                        // Ungroup is enabled only when every selected row has an association and
                        // the source "TWS+Flex". For example, one such row plus one plain TWS row
                        // keeps it disabled.
                        selectionModel.selectedItems.let { sel -> sel.isEmpty() || !sel.all { it.association != null && it.source == "TWS+Flex" } }
                    }, selectionModel.selectedItems))
                }
                addSeparatorMenuItem()

                addMenuItem("") {
                    i18nText("assignment.unassigned.menu.split")
                    setOnAction {
                        // Split uses the single selected item, because the binding below enables
                        // it only for exactly one row that mc.canSplitSingle accepts.
                        val exec = selectionModel.selectedItem ?: return@setOnAction
                        mc.showSplitDialog(exec.symbol, exec.size!!, exec.toExecutionAssignableItem())
                    }
                    disableProperty().bind(Bindings.createBooleanBinding({
                        this@addTableView.selectionModel.selectedItems.let { sel -> if (sel.size == 1) !mc.canSplitSingle(sel.first()) else true }
                    }, this@addTableView.selectionModel.selectedItems))
                }
                addMenuItem("") {
                    i18nText("assignment.unassigned.menu.merge")
                    // Only the rows' associations are passed, and mapNotNull drops rows that have
                    // none.
                    setOnAction { mc.unsplit(this@addTableView.selectionModel.selectedItems.toList().mapNotNull { it.association }) }
                    disableProperty().bind(Bindings.createBooleanBinding({ !mc.canMerge(this@addTableView.selectionModel.selectedItems) }, this@addTableView.selectionModel.selectedItems))
                }
                addSeparatorMenuItem()

                addMenuItem("") {
                    i18nText("assignment.unassigned.menu.ignore")
                    setOnAction {
                        // Only rows not yet ignored are sent. Selecting 3 rows, 1 of them already
                        // ignored, passes 2, and nothing is sent if that leaves none.
                        val toIgnore = this@addTableView.selectionModel.selectedItems.filter { !it.ignored }
                        if (toIgnore.isNotEmpty()) mc.setIgnored(toIgnore, true)
                    }
                    disableProperty().bind(Bindings.createBooleanBinding({
                        // Disabled when nothing is selected or every selected row is already
                        // ignored.
                        selectionModel.selectedItems.let { sel -> if (sel.isEmpty()) true else sel.all { it.ignored } }
                    }, selectionModel.selectedItems))
                }
                addMenuItem("") {
                    i18nText("assignment.unassigned.menu.unignore")
                    setOnAction {
                        // Mirrors the ignore action and sends only rows that are currently
                        // ignored.
                        val toUnignore = this@addTableView.selectionModel.selectedItems.filter { it.ignored }
                        if (toUnignore.isNotEmpty()) mc.setIgnored(toUnignore, false)
                    }
                    disableProperty().bind(Bindings.createBooleanBinding({
                        selectionModel.selectedItems.let { sel -> if (sel.isEmpty()) true else sel.all { !it.ignored } }
                    }, selectionModel.selectedItems))
                }
            }

            row {
                // Dragging carries the selected rows as assignable items under the
                // ASSIGNABLE_EXECUTIONS key, and a drag starts only while something is selected.
                enableDrag({
                    selectionModel.selectedItems.map { it.toExecutionAssignableItem() }.toTypedArray()
                }, { selectionModel.selectedItems.isNotEmpty() }, DragDropRegistry.ASSIGNABLE_EXECUTIONS)

                onUpdateItem = { item, empty ->
                    styleClass.removeAll("ignored-row", "assigned-row")
                    if (!empty && item != null) {
                        if (item.assigned) {
                            styleClass += "assigned-row"
                        }
                        if (item.ignored) {
                            styleClass += "ignored-row"
                        }
                    }
                }
            }

            // The table accepts a non-empty ExecutionDB array under the ASSIGNED_EXECUTIONS key
            // and passes it to mc.unassignExecutions. The hover callback checks contains before
            // adding, so repeated hover events add "drop-hover" only once.
            enableDrop({ executions: Array<ExecutionDB> -> mc.unassignExecutions(executions.toList()) },
                { it.isNotEmpty() }, DragDropRegistry.ASSIGNED_EXECUTIONS, { hovering ->
                    if (hovering) { if (!styleClass.contains("drop-hover")) styleClass += "drop-hover" }
                    else { styleClass.remove("drop-hover") }
                })
        }
    }


    override fun dispose() {
        // This cancels the scope's SupervisorJob, the job that was handed to mc when it was built.
        cancel()
    }
}
