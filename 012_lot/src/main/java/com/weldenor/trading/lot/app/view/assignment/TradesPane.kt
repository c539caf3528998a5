/*
 * Shows the assignment trades list: a header with a state filter, a search field and a count, then
 * a multi-select list of trades with drag-and-drop and a context menu. The pane only feeds user
 * input (filter toggles, search text, selection, drops, menu actions) into a TradesPaneMC model
 * and displays that model's sorted trades. Each row is a reused TradeCell that binds its labels to
 * whichever TradeUI it currently shows. A coroutine watches the PnL masking flow and copies it
 * into pnlMasked, which every cell observes. dispose() cancels the pane's scope, whose Job is also
 * the one handed to the model.
 */
package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.trading.lot.app.event.SelectSingleItemEvent
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.dsl.addListView
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMenuItem
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addSeparatorMenuItem
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.javafx.dsl.addToggleButton
import com.weldenor.trading.lot.app.javafx.dsl.setContextMenu
import com.weldenor.trading.lot.app.javafx.pnl.PnlFormat
import com.weldenor.trading.lot.app.javafx.pnl.applyPnlStyleClass
import com.weldenor.trading.lot.app.ui.dragndrop.DragDropRegistry
import com.weldenor.trading.lot.app.ui.dragndrop.DropHandler
import com.weldenor.trading.lot.app.ui.dragndrop.enableDrop
import com.weldenor.trading.lot.app.view.assignment.item.TradeUI
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.bindPnlQualityMarker
import com.weldenor.trading.lot.app.view.helper.pnlMaskedFlow
import com.weldenor.trading.lot.business.cmd.ExecutionAssignableItem
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.tool.openURL
import com.weldenor.trading.lot.util.coroutine.fx
import com.weldenor.trading.optionstrat.url.OptionStratUrlBuilder

import javafx.beans.InvalidationListener
import javafx.beans.WeakInvalidationListener
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.util.Callback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.kordamp.ikonli.fontawesome6.FontAwesomeSolid
import org.kordamp.ikonli.javafx.FontIcon
import org.tbee.javafx.scene.layout.MigPane

/**
 * Failures in the pane's coroutines go through catchWithLogging, and SupervisorJob keeps one
 * failed child from cancelling the others.
 */
class TradesPane : MigPane("fill, ins 0"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging()), CloseableView {

    /**
     * The model gets this scope's Job, so cancelling the pane in dispose() also cancels that Job.
     */
    private val mc = TradesPaneMC(coroutineContext[Job]!!)

    /**
     * Used for drops on the list's empty space. accept is always true, so every payload in the
     * ASSIGNABLE_EXECUTIONS format creates a new trade from all dropped executions.
     */
    private val newTradeDropHandler = DropHandler<Array<ExecutionAssignableItem>>(
        action = { executions -> mc.createTrade(executions.toList()) },
        accept = { true },
        dataformat = DragDropRegistry.ASSIGNABLE_EXECUTIONS
    )

    /** Privacy toggle — drives PnL masking in [TradeCell]. */
    private val pnlMasked = SimpleBooleanProperty(
        PreConfiguration.state.value.streamingMode.masksPnl
    )

    /**
     * Builds the layout once at construction. The list and its menu read model state that must
     * already exist, which is why mc is created above.
     */
    init {
        addMigPane("fill, ins 0 10 10 0", "[grow]", "[][grow]", "grow, push") {
            addMigPane("ins 0", "[][][][grow][][]", "", "growx, wrap") {
                addLabel(constraints = "gapright 10") { i18nText("assignment.trades.heading"); styleClass.add("heading2") }
                addToggleButton(constraints = "gapright 2") {
                    i18nText("assignment.state.planned"); styleClass.add("source-chip")
                    // The initial selection comes from the model's filter set, so the chip matches
                    // whatever filter the model starts with.
                    isSelected = mc.filterStateFxSet.contains(TradeState.PLANNED)
                    onAction = javafx.event.EventHandler {
                        // The chip's new selected state decides whether PLANNED is added to or
                        // removed from the shared filter set. The other two chips follow the same
                        // rule for their own state.
                        if (isSelected) mc.filterStateFxSet.add(TradeState.PLANNED) else mc.filterStateFxSet.remove(TradeState.PLANNED)
                    }
                }
                addToggleButton(constraints = "gapright 2") {
                    i18nText("assignment.state.active"); styleClass.add("source-chip")
                    isSelected = mc.filterStateFxSet.contains(TradeState.ACTIVE)
                    onAction = javafx.event.EventHandler {
                        if (isSelected) mc.filterStateFxSet.add(TradeState.ACTIVE) else mc.filterStateFxSet.remove(TradeState.ACTIVE)
                    }
                }
                addToggleButton(constraints = "gapright 8") {
                    i18nText("assignment.state.archived"); styleClass.add("source-chip")
                    isSelected = mc.filterStateFxSet.contains(TradeState.ARCHIVED)
                    onAction = javafx.event.EventHandler {
                        if (isSelected) mc.filterStateFxSet.add(TradeState.ARCHIVED) else mc.filterStateFxSet.remove(TradeState.ARCHIVED)
                    }
                }
                addTextField(constraints = "growx") {
                    promptTextProperty().bind(assignmentText("assignment.search.prompt"))
                    // Every keystroke is copied into the model. Nothing is pushed back from the
                    // model to the field.
                    textProperty().addListener { _, _, newValue -> mc.searchTextProperty.set(newValue) }
                }
                addLabel("", "gapleft 8") {
                    // Depends on both the filtered list and the locale, so the count text
                    // refreshes when trades are filtered and when the language changes.
                    textProperty().bind(Bindings.createStringBinding(
                        { assignmentFormat("assignment.trades.count", mc.filteredTrades.size) },
                        mc.filteredTrades, I18n.localeProperty
                    ))
                    styleClass.add("count-label")
                }
            }
            // Rows come from the model's sorted view, which is downstream of the state and search
            // filters set above.
            addListView(mc.sortedTrades, "grow, push") lv@ {
                selectionModel.selectionMode = SelectionMode.MULTIPLE
                // The bidirectional binding lets the model see and replace the list's selection
                // model.
                mc.selectionModelProperty.bindBidirectional(selectionModelProperty())
                this@lv.bindPnlQualityMarker(this@TradesPane, mc.quality)

                // Publish the selected trade.
                selectionModel.selectedItemProperty().addListener { _, _, newValue ->
                    newValue?.let { EventManager.fireEvent(SelectSingleItemEvent("assignment-trade", it.db.getUuid())) }
                }

                // Each cell is given the list itself so an empty cell can put the drop-hover hint
                // on the whole list.
                cellFactory = Callback { TradeCell(this@lv) }

                // Dropping a transaction anywhere on the list (empty space) creates a
                // new trade from it; dropping on an existing row adds it to that trade
                // (handled by TradeCell).
                this@lv.enableDrop(newTradeDropHandler) { hovering ->
                    if (hovering) {
                        // The contains check keeps repeated hover callbacks from adding the style
                        // class more than once.
                        if (!styleClass.contains("drop-hover")) styleClass.add("drop-hover")
                    } else {
                        styleClass.remove("drop-hover")
                    }
                }

                // Each enable rule below is a binding on the selection, so menu items update as
                // the selection changes rather than when the menu opens.
                setContextMenu {
                    addMenuItem("") {
                        i18nText("assignment.menu.newTrade")
                        // Passing null asks the model for a trade with no executions.
                        onAction = javafx.event.EventHandler { mc.createTrade(null) }
                    }
                    addMenuItem("") {
                        i18nText("assignment.trades.menu.edit")
                        // Enabled only when exactly one trade is selected; with two or more
                        // selected, selectedItem alone would be ambiguous.
                        disableProperty().bind(Bindings.size(this@lv.selectionModel.selectedItems).isNotEqualTo(1))
                        setOnAction { this@lv.selectionModel.selectedItem?.let { mc.editTrade(it) } }
                    }
                    addMenuItem("") {
                        i18nText("assignment.menu.newBookTrade")
                        // Enabled for one or two selected trades when none is archived. For
                        // example, two active trades enable the item; three trades, or two where
                        // one is archived, disable it.
                        disableProperty().bind(Bindings.createBooleanBinding(
                            { val sel = this@lv.selectionModel.selectedItems; if (sel.size in 1..2) sel.any { it.state == TradeState.ARCHIVED } else true },
                            this@lv.selectionModel.selectedItems
                        ))
                        // Passes the underlying db objects of every selected trade, in selection
                        // order.
                        setOnAction { mc.createBookTrade(this@lv.selectionModel.selectedItems.map { it.db }) }
                    }
                    addMenuItem("") {
                        i18nText("assignment.trades.menu.openOptionStrat")
                        // Enabled only for a single selection with executions.
                        disableProperty().bind(Bindings.createBooleanBinding(
                            { if (this@lv.selectionModel.selectedItems.size == 1) this@lv.selectionModel.selectedItem?.db?.getExecutions().isNullOrEmpty() else true },
                            this@lv.selectionModel.selectedItemProperty(), this@lv.selectionModel.selectedItems
                        ))
                        setOnAction {
                            // The binding above should prevent this, but the action still returns
                            // quietly if nothing is selected.
                            val trade = this@lv.selectionModel.selectedItem ?: return@setOnAction
                            val builder = OptionStratUrlBuilder()
                            // A position without a contract or an average entry price adds no leg.
                            // If every position is skipped, canBuild decides that no URL is
                            // opened.
                            trade.openPositions.forEach { p ->
                                val contract = p.contract ?: return@forEach
                                val entry = p.avgEntryPrice ?: return@forEach
                                builder.addLeg(contract, p.quantity, entry)
                            }
                            if (builder.canBuild()) openURL(builder.buildUrl())
                        }
                    }
                    addMenuItem("") {
                        i18nText("assignment.state.planned")
                        // The three state items share one rule: enabled only for a single
                        // selection whose trade is not already in the target state.
                        disableProperty().bind(Bindings.createBooleanBinding(
                            { if (this@lv.selectionModel.selectedItems.size == 1) this@lv.selectionModel.selectedItem?.state == TradeState.PLANNED else true },
                            this@lv.selectionModel.selectedItemProperty(), this@lv.selectionModel.selectedItems
                        ))
                        setOnAction { this@lv.selectionModel.selectedItem?.let { mc.setTradeState(it, TradeState.PLANNED) } }
                    }
                    addMenuItem("") {
                        i18nText("assignment.state.active")
                        disableProperty().bind(Bindings.createBooleanBinding(
                            { if (this@lv.selectionModel.selectedItems.size == 1) this@lv.selectionModel.selectedItem?.state == TradeState.ACTIVE else true },
                            this@lv.selectionModel.selectedItemProperty(), this@lv.selectionModel.selectedItems
                        ))
                        setOnAction { this@lv.selectionModel.selectedItem?.let { mc.setTradeState(it, TradeState.ACTIVE) } }
                    }
                    addMenuItem("") {
                        i18nText("assignment.trades.menu.archive")
                        disableProperty().bind(Bindings.createBooleanBinding(
                            { if (this@lv.selectionModel.selectedItems.size == 1) this@lv.selectionModel.selectedItem?.state == TradeState.ARCHIVED else true },
                            this@lv.selectionModel.selectedItemProperty(), this@lv.selectionModel.selectedItems
                        ))
                        setOnAction { this@lv.selectionModel.selectedItem?.let { mc.setTradeState(it, TradeState.ARCHIVED) } }
                    }
                    addMenuItem("") {
                        i18nText("assignment.trades.menu.delete")
                        // Only single-selection empty trades can be deleted.
                        disableProperty().bind(Bindings.createBooleanBinding(
                            { val sel = this@lv.selectionModel.selectedItem; this@lv.selectionModel.selectedItems.size != 1 || sel == null || sel.db.getExecutions().isNotEmpty() },
                            this@lv.selectionModel.selectedItemProperty(), this@lv.selectionModel.selectedItems
                        ))
                        setOnAction { this@lv.selectionModel.selectedItem?.let { mc.deleteTrade(it) } }
                    }
                    addSeparatorMenuItem()
                }
            }
        }

        launch {
            // Collection runs on this scope's IO dispatcher, and each value is passed through fx
            // before it is written to pnlMasked. Cell text bindings and style listeners all depend
            // on that property.
            pnlMaskedFlow.collect { masked -> fx { pnlMasked.set(masked) } }
        }
    }

    /**
     * Cancelling the scope stops the masking collector above and cancels the Job the model was
     * given.
     */
    override fun dispose() {
        cancel()
    }

    /**
     * ListView reuses cells across different trades. The cell therefore builds its node tree once
     * and, on each change of item, swaps which trade its labels are bound to.
     */
    private inner class TradeCell(private val lv: ListView<TradeUI>) : ListCell<TradeUI>() {
        private val nameLabel = Label().apply { styleClass.add("trade-name"); maxWidth = Double.MAX_VALUE }
        private val detailLabel = Label().apply { styleClass.add("trade-detail"); maxWidth = Double.MAX_VALUE }
        private val strategyLabel = Label().apply { styleClass.add("trade-detail"); minWidth = 100.0; alignment = Pos.CENTER_LEFT }
        private val accountsLabel = Label().apply { styleClass.add("trade-detail"); minWidth = 100.0; alignment = Pos.CENTER_LEFT }
        private val posLabel = Label().apply { styleClass.add("exec-count-badge"); minWidth = 80.0; alignment = Pos.CENTER }
        private val pnlLabel = Label().apply { minWidth = 80.0; alignment = Pos.CENTER }
        private val statusLabel = Label().apply { minWidth = 70.0; alignment = Pos.CENTER }

        /**
         * Children in order: icon, name/detail column, then the fixed-width strategy, accounts,
         * position, PnL and status labels. Only the name/detail column grows to take spare width.
         */
        private val row = HBox(6.0, FontIcon(FontAwesomeSolid.CHART_LINE).apply { iconSize = 16 }, VBox(2.0, nameLabel, detailLabel)).apply {
            alignment = Pos.CENTER_LEFT; padding = Insets(4.0); styleClass.add("trade-cell")
            HBox.setHgrow(children[1], Priority.ALWAYS)
            children.addAll(strategyLabel, accountsLabel, posLabel, pnlLabel, statusLabel)
        }
        /**
         * These labels are unbound as a group each time the cell rebinds, so adding a bound label
         * means adding it here too.
         */
        private val boundLabels = listOf(nameLabel, detailLabel, strategyLabel, accountsLabel, posLabel, pnlLabel, statusLabel)
        /**
         * Held in a field so the weak listener registered on pnlMasked stays reachable while the
         * cell lives, yet does not keep a discarded cell alive.
         */
        private val pnlStyleListener = InvalidationListener { updatePnlStyle() }
        /**
         * Stays null while the cell is empty. Both the drop action and the hover target use this
         * to tell an empty cell from a trade row.
         */
        private var boundTrade: TradeUI? = null

        init {
            // One listener serves two sources: the shared mask toggle (registered weakly here) and
            // the bound trade's netPnl (registered in bind).
            pnlMasked.addListener(WeakInvalidationListener(pnlStyleListener))

            // Dropping a transaction on a trade row adds it to that trade; dropping on
            // an empty cell creates a new trade. The drop-hover hint goes on the
            // ListView for empty cells and on this row otherwise.
            this.enableDrop(DropHandler<Array<ExecutionAssignableItem>>(
                action = { executions ->
                    val trade = boundTrade
                    if (trade == null) mc.createTrade(executions.toList())
                    else mc.assignUnitsToTrade(executions.toList(), trade.db)
                },
                accept = { true },
                dataformat = DragDropRegistry.ASSIGNABLE_EXECUTIONS
            )) { hovering -> val s = if (boundTrade == null) lv.styleClass else this.styleClass
                if (hovering) { if (!s.contains("drop-hover")) s.add("drop-hover") } else { lv.styleClass.remove("drop-hover"); this.styleClass.remove("drop-hover") }
            }
        }

        override fun updateItem(trade: TradeUI?, empty: Boolean) {
            super.updateItem(trade, empty)
            // Text is cleared because this cell shows all of its content through the graphic.
            text = null
            val target = if (empty) null else trade
            // Rebinding happens only when the trade is a different object (identity check).
            // Repeated updates for the same trade keep their bindings and listeners.
            if (target !== boundTrade) bind(target)
            graphic = if (target == null) null else row
        }

        private fun bind(trade: TradeUI?) {
            // Detaching from the previous trade comes first, so an old trade's PnL changes can no
            // longer restyle this cell.
            boundTrade?.netPnlProperty?.removeListener(pnlStyleListener)
            boundLabels.forEach { it.textProperty().unbind() }
            boundTrade = trade
            // For an empty cell the labels are left unbound with their last text, but updateItem
            // sets the graphic to null, so nothing is shown.
            if (trade == null) return

            nameLabel.textProperty().bind(trade.nameProperty)
            detailLabel.textProperty().bind(Bindings.createStringBinding(
                { assignmentFormat("assignment.trades.cell.detail", trade.startDateProperty.get(), trade.executionCountProperty.get()) },
                trade.startDateProperty, trade.executionCountProperty, I18n.localeProperty
            ))
            strategyLabel.textProperty().bind(trade.strategyProperty)
            accountsLabel.textProperty().bind(trade.accountsProperty)
            posLabel.textProperty().bind(Bindings.createStringBinding(
                {
                    // A null count means no value is available and shows a dash. Zero shows the
                    // flat text. For example, 3 shows the pos format filled with 3.
                    val openCount = trade.openPositionCountProperty.get()
                    when {
                        openCount == null -> assignmentFormat("assignment.trades.cell.pos", "\u2013")
                        openCount == 0 -> assignmentString("assignment.trades.cell.posFlat")
                        else -> assignmentFormat("assignment.trades.cell.pos", openCount)
                    }
                },
                trade.openPositionCountProperty, I18n.localeProperty
            ))
            pnlLabel.textProperty().bind(Bindings.createStringBinding(
                { val text = if (pnlMasked.get()) "********" else PnlFormat.formatAmount(trade.netPnlProperty.get()); assignmentFormat("assignment.trades.cell.pnl", text) },
                trade.netPnlProperty, pnlMasked, I18n.localeProperty
            ))
            trade.netPnlProperty.addListener(pnlStyleListener)
            // The listener fires only on later changes, so the style for the current value and
            // mask is applied once here.
            updatePnlStyle()

            // The status comes from trade.state as read at bind time; it is a plain value here,
            // not a bound property.
            val (statusKey, statusStyle) = when (trade.state) {
                TradeState.PLANNED -> "assignment.state.planned" to "status-planned"
                TradeState.ACTIVE -> "assignment.state.active" to "status-active"
                TradeState.ARCHIVED -> "assignment.state.archived" to "status-archived"
            }
            statusLabel.textProperty().bind(assignmentText(statusKey))
            // All status classes are removed before one is added, so a reused cell never carries
            // the previous trade's status class.
            statusLabel.styleClass.removeAll(STATUS_STYLE_CLASSES); statusLabel.styleClass.add(statusStyle)
        }

        private fun updatePnlStyle() {
            // With no bound trade a null amount is passed in. The mask state is passed too, so a
            // masked value gets the class PnlFormat chooses for masking.
            val styleClass = PnlFormat.styleClassFor(boundTrade?.netPnlProperty?.get(), pnlMasked.get())
            // Skips the update when the computed class is already present, so repeated
            // invalidations that change nothing do no restyling.
            if (!pnlLabel.styleClass.contains(styleClass)) pnlLabel.applyPnlStyleClass(styleClass)
        }
    }

    private companion object {
        /**
         * Must list every status class used in bind so that removeAll there can clear any of them.
         */
        val STATUS_STYLE_CLASSES = listOf("status-planned", "status-active", "status-archived")
    }
}
