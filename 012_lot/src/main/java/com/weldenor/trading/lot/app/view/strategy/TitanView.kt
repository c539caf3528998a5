/*
 * Builds a JavaFX strategy screen with a settings form, a positions table, an order table with
 * selection checkboxes, an execute strip and a description text. Every displayed value comes from
 * the controller's `state` flow, narrowed per field with `map` and `distinctUntilChanged` and
 * turned into JavaFX properties by `toProperty`. User input goes back only through controller
 * setters such as `setAccountId`, `setCapital` and `setSelected`, so the screen redraws after the
 * controller's new state arrives. Table rows are kept by `toObservableList`, which matches items
 * by a key and updates the existing row objects in place. `dispose` must be called to detach the
 * listener on the shared account list and to cancel the view's coroutines.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotValidator
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.tool.openURL
import com.weldenor.trading.lot.util.coroutine.toObservableList
import com.weldenor.trading.lot.util.coroutine.toProperty
import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.geometry.Pos
import javafx.scene.control.CheckBox
import javafx.scene.control.Hyperlink
import javafx.scene.control.TableCell
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.shape.Rectangle
import javafx.util.StringConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane
import kotlin.time.Duration.Companion.days

/**
 * The view is its own coroutine scope: a `SupervisorJob` keeps one failed child from cancelling
 * the others, `Dispatchers.Default` runs the work off the UI thread, and `catchWithLogging()`
 * supplies the context's exception handling.
 */
class TitanView : MigPane("fill"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {

    /**
     * `coroutineContext[Job]` cannot be null here, because the scope was built with a
     * `SupervisorJob`; handing that Job to the controller ties its work to this view's scope.
     */
    private val ctrl = TitanController(coroutineContext[Job]!!)
    /**
     * Every binding below is derived from this single state flow, so the controller is the only
     * source of displayed data.
     */
    private val state = ctrl.state

    // --- Inner UI model types ---------------------------------------------------

    private class PositionUI(item: TitanPositionItem) {
        /**
         * Row model for the positions table; `assetKey` is a plain field, not a property, so
         * changing it alone does not redraw a cell and it is read only when a cell runs
         * `updateItem`.
         */
        var assetKey: String = item.assetKey
            private set
        val accountProp  = SimpleStringProperty(item.account)
        val symbolProp   = SimpleStringProperty(item.symbol)
        /**
         * Numbers are formatted once here with `toMinScale()`, so the table only ever shows
         * ready-made strings.
         */
        val sollProp     = SimpleStringProperty(item.soll.toMinScale().toString())
        val istProp      = SimpleStringProperty(item.ist.toMinScale().toString())
        val statusProp   = SimpleStringProperty(item.statusLabel)
        /**
         * Read by the Status cell factory to decide bold text; the cell reads it while updating
         * and does not observe it.
         */
        val statusHighlightProp = SimpleObjectProperty(item.statusHighlight)

        /**
         * Called by `toObservableList` when an incoming item has the same key as an existing row,
         * so the table keeps the same row object and only the changed properties fire.
         */
        fun update(item: TitanPositionItem) {
            assetKey   = item.assetKey
            accountProp.set(item.account)
            symbolProp.set(item.symbol)
            sollProp.set(item.soll.toMinScale().toString())
            istProp.set(item.ist.toMinScale().toString())
            statusProp.set(item.statusLabel)
            statusHighlightProp.set(item.statusHighlight)
        }
    }

    private class OrderUI(item: TitanOrderItem) {
        /**
         * `id` is never reassigned because it is the key by which `toObservableList` matches order
         * rows.
         */
        val id: String = item.id
        var assetKey: String = item.assetKey
            private set
        /**
         * Shown by the checkbox column; a click is sent to the controller, and this property
         * changes only once the new state comes back through `update`.
         */
        val selectedProp        = SimpleObjectProperty(item.selected)
        val accountProp         = SimpleStringProperty(item.account)
        val symbolProp          = SimpleStringProperty(item.symbol)
        val sizeProp            = SimpleStringProperty(item.sizeLabel)
        val typeProp            = SimpleStringProperty(item.typeLabel)
        val lmtProp             = SimpleStringProperty(item.lmtLabel)
        val reasonProp          = SimpleStringProperty(item.reason)
        /**
         * Makes the Grund cell bold when true.
         */
        val reasonHighlightProp = SimpleObjectProperty(item.reasonHighlight)
        val statusProp          = SimpleStringProperty(item.status)
        /**
         * Makes the Status cell text red when true.
         */
        val statusErrorProp     = SimpleObjectProperty(item.statusError)

        fun update(item: TitanOrderItem) {
            assetKey           = item.assetKey
            selectedProp.set(item.selected)
            accountProp.set(item.account)
            symbolProp.set(item.symbol)
            sizeProp.set(item.sizeLabel)
            typeProp.set(item.typeLabel)
            lmtProp.set(item.lmtLabel)
            reasonProp.set(item.reason)
            reasonHighlightProp.set(item.reasonHighlight)
            statusProp.set(item.status)
            statusErrorProp.set(item.statusError)
        }
    }

    /**
     * Fires on any change to the shared account list but acts only when exactly one account
     * remains; with zero or several accounts the current selection is left alone.
     */
    private val accountChangeListener = InvalidationListener {
        if (ConnectionManager.accounts.size == 1) {
            ctrl.setAccountId(ConnectionManager.accounts.first())
            ctrl.verify()
        }
    }

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        // The whole view is locked while a run is in progress.
        disableProperty().bind(toProperty(state.map { it.running }.distinctUntilChanged()))
        // `ConnectionManager.accounts` outlives this view, so this registration must be undone in
        // `dispose` or the listener and view stay referenced.
        ConnectionManager.accounts.addListener(accountChangeListener)

        // Pre-select and seed when exactly one account is available.
        if (ConnectionManager.accounts.size == 1) {
            // An InvalidationListener reacts only to later changes, so a single account that is
            // already present at construction is handled here directly.
            ctrl.setAccountId(ConnectionManager.accounts.first())
            ctrl.verify()
        }

        // Loading runs on the view's Default-dispatched scope, so the constructor returns without
        // waiting for it.
        launch {
            ctrl.load()
        }

        // --- Title ---------------------------------------------------------------

        addLabel("1. Konto, Modus & Kapital", "span 2, wrap, gapbottom 0") {
            styleClass.add("heading2")
        }

        // --- Section 1: Settings form ------------------------------------------

        val abgleichLicensed = LicenseManager.titanCarbonAbgleichLicensedState(this)
        // Without the license only the default mode is usable.
        launch {
            // The collector lives as long as the view's scope, so losing the license at any time,
            // not just at startup, resets the mode to the first `TitanSource` entry.
            abgleichLicensed.collect { licensed ->
                if (!licensed) ctrl.setSource(TitanSource.entries.first())
            }
        }
        // Used for both visibility and managed state so that, with `hidemode 3`, the hidden Modus
        // row takes no layout space.
        val abgleichLicensedProp = toProperty(abgleichLicensed)

        // Four columns hold two label/field pairs per row; only the field columns grow.
        addMigPane("fill, ins 0, hidemode 3", "[][grow, push][][grow, push]", constraints = "growx, span 2, wrap, gapbottom 8") {
            addLabel("Konto")
            addComboBox(ConnectionManager.accounts) {
                promptText = "Account ausw\u00e4hlen"
                // The lambda passed to `toProperty` carries the user's choice to the controller,
                // while `distinctUntilChanged` keeps the same account from being pushed back into
                // the combo box again and again.
                valueProperty().bindBidirectional(toProperty(state.map { it.accountId }.distinctUntilChanged()) { ctrl.setAccountId(it) })
            }

            addLabel("Reserviertes Kapital", "gapleft 15")
            // The validator rejects only values below zero, so a capital of 0 is accepted; valid
            // entries are handed to `ctrl.setCapital`.
            addLotTextField(
                this,
                state.map { it.capital },
                { ctrl.setCapital(it) },
                LotConverter.XBIGNUM,
                listOf(LotValidator<XBigNum> { if (it < XBigNum.ZERO) "Kapital darf nicht negativ sein" else null }),
                constraints = "wrap",
            )

            addLabel("Modus") {
                visibleProperty().bind(abgleichLicensedProp)
                managedProperty().bind(abgleichLicensedProp)
            }
            addComboBox(FXCollections.observableArrayList(TitanSource.entries), "span 3, wrap") {
                visibleProperty().bind(abgleichLicensedProp)
                managedProperty().bind(abgleichLicensedProp)
                promptText = "Modus ausw\u00e4hlen"
                // Shows each mode by its enum name; `fromString` needs an exact name match and
                // returns null for any other text.
                converter = object : StringConverter<TitanSource>() {
                    override fun toString(source: TitanSource?): String = source?.name ?: ""
                    override fun fromString(string: String?): TitanSource? = TitanSource.entries.firstOrNull { it.name == string }
                }
                // A mode picked by the user is sent to `ctrl.setSource`.
                valueProperty().bindBidirectional(toProperty(state.map { it.source }.distinctUntilChanged()) { ctrl.setSource(it!!) })
            }

            addButton("\u00dcberpr\u00fcfen", constraints = "gap top 10, span 4") {
                styleClass.add("btn-ghost")
                setOnAction { ctrl.verify() }
                val runningProp = toProperty(state.map { it.running }.distinctUntilChanged())
                val accountProp = toProperty(state.map { it.accountId }.distinctUntilChanged())
                // The check button is disabled while a run is in progress or while no account is
                // selected.
                disableProperty().bind(
                    Bindings.createBooleanBinding(
                        { runningProp.value == true || accountProp.value == null },
                        runningProp, accountProp,
                    )
                )
            }
        }

        // --- Section 2: State tables --------------------------------------------

        addSeparator("growx, span 2, wrap")
        addLabel("Positionen", "span 2, wrap, gapbottom 0") { styleClass.add("heading2") }

        // Positions are keyed by account and asset, e.g. account `U1` with `ABC_STK_NYSE` gives
        // key `U1:ABC_STK_NYSE`, so the same asset held in two accounts stays as two rows.
        val positionUIs = toObservableList(
            state.map { it.positions }.distinctUntilChanged(),
            { "${it.account}:${it.assetKey}" },
            { PositionUI(it) },
            { ui, item -> ui.update(item) },
        )

        addTableView(positionUIs, "grow, push, span 2, wrap") {
            addColumn("Konto", { it.value.accountProp })
            addColumn("Asset", { it.value.symbolProp }).apply {
                // The icon cell takes the asset key from the row object, not from the displayed
                // symbol text.
                setCellFactory { AssetIconCell<PositionUI> { tableRow?.item?.assetKey } }
            }
            addColumn("SOLL", { it.value.sollProp })
            addColumn("IST", { it.value.istProp })
            addColumn("Status", { it.value.statusProp }) {
                setCellFactory {
                    object : TableCell<PositionUI, String>() {
                        override fun updateItem(item: String?, empty: Boolean) {
                            super.updateItem(item, empty)
                            text = if (empty) null else item
                            // Empty cells are never bold, even when a reused row still refers to
                            // an item.
                            val highlight = !empty && tableRow?.item?.statusHighlightProp?.get() == true
                            style = if (highlight) "-fx-font-weight: bold;" else ""
                        }
                    }
                }
            }
        }

        addLabel("Orderliste", "span 2, wrap, gaptop 10, gapbottom 0") { styleClass.add("heading2") }

        // Orders are keyed by `id` alone, so a row keeps its checkbox and position while its other
        // fields change.
        val orderUIs = toObservableList(
            state.map { it.orders }.distinctUntilChanged(),
            { it.id },
            { OrderUI(it) },
            { ui, item -> ui.update(item) },
        )

        addTableView(orderUIs, "grow, push, span 2, wrap") {
            addColumn("", { it.value.selectedProp }) {
                setCellFactory {
                    object : TableCell<OrderUI, Boolean>() {
                        /**
                         * One CheckBox per cell is reused for every row the cell shows; the click
                         * handler looks up the row's current item at click time, so a recycled
                         * cell reports the right order id.
                         */
                        private val checkBox = CheckBox().apply {
                            setOnAction {
                                val order = tableRow?.item ?: return@setOnAction
                                ctrl.setSelected(order.id, isSelected)
                            }
                        }

                        override fun updateItem(item: Boolean?, empty: Boolean) {
                            super.updateItem(item, empty)
                            // A null value is treated like an empty row, so no checkbox is shown.
                            if (empty || item == null) {
                                graphic = null
                            } else {
                                checkBox.isSelected = item
                                graphic = checkBox
                            }
                        }
                    }
                }
                // Equal min and max widths and no resizing keep the checkbox column at 30 pixels.
                minWidth = 30.0
                maxWidth = 30.0
                isResizable = false
            }
            addColumn("Konto", { it.value.accountProp })
            addColumn("Asset", { it.value.symbolProp }).apply {
                setCellFactory { AssetIconCell<OrderUI> { tableRow?.item?.assetKey } }
            }
            addColumn("Size", { it.value.sizeProp })
            addColumn("Type", { it.value.typeProp })
            addColumn("Lmt", { it.value.lmtProp })
            addColumn("Grund", { it.value.reasonProp }) {
                setCellFactory {
                    object : TableCell<OrderUI, String>() {
                        override fun updateItem(item: String?, empty: Boolean) {
                            super.updateItem(item, empty)
                            text = if (empty) null else item
                            // Bold only for non-empty cells whose order has `reasonHighlight` set.
                            val highlight = !empty && tableRow?.item?.reasonHighlightProp?.get() == true
                            style = if (highlight) "-fx-font-weight: bold;" else ""
                        }
                    }
                }
            }
            addColumn("Status", { it.value.statusProp }) {
                setCellFactory {
                    object : TableCell<OrderUI, String>() {
                        override fun updateItem(item: String?, empty: Boolean) {
                            super.updateItem(item, empty)
                            text = if (empty) null else item
                            // Red text only for non-empty cells whose order has `statusError` set.
                            val error = !empty && tableRow?.item?.statusErrorProp?.get() == true
                            style = if (error) "-fx-text-fill: red;" else ""
                        }
                    }
                }
            }
        }

        // --- Section 3: Execute strip -------------------------------------------

        addSeparator("growx, span 2, wrap")
        addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
            addCheckBox("Order an die B\u00f6rse \u00fcbermitteln", constraints = "span 2, wrap") {
                // The transmit flag follows the same round trip: clicks go to `ctrl.setTransmit`
                // and the checkbox shows the state's value.
                selectedProperty().bindBidirectional(toProperty(state.map { it.transmit }.distinctUntilChanged()) { ctrl.setTransmit(it) })
            }

            addButton("Order platzieren", constraints = "gap top 10, span 2") {
                styleClass.add("btn-primary")
                setOnAction { ctrl.execute() }
                val runningProp = toProperty(state.map { it.running }.distinctUntilChanged())
                // `none` is true for an empty order list too, so with no orders at all the button
                // stays disabled.
                val noSelectedProp = toProperty(state.map { s -> s.orders.none { it.selected } }.distinctUntilChanged())
                val accountProp = toProperty(state.map { it.accountId }.distinctUntilChanged())
                // Placing orders needs an idle controller, at least one selected order and a
                // chosen account.
                disableProperty().bind(
                    Bindings.createBooleanBinding(
                        { runningProp.value == true || noSelectedProp.value == true || accountProp.value == null },
                        runningProp, noSelectedProp, accountProp,
                    )
                )
            }
        }

        // --- Section 4: Description --------------------------------------------

        addSeparator("growx, span 2, wrap")
        addLabel(constraints = "span 2, wrap") {
            styleClass.add("description")
            // The description text is shown read-only and follows the state.
            textProperty().bind(toProperty(state.map { it.description }.distinctUntilChanged()))
        }

        // Takes up leftover vertical space so the sections above keep their own sizes.
        addRegion("growy, pushy")
    }

    /**
     * Table cell that shows the symbol as a hyperlink and, for stock assets, a small icon loaded
     * in the background; the given extractor supplies the asset key for the current row.
     */
    private class AssetIconCell<T>(
        private val assetKeyExtractor: TableCell<T, String>.() -> String?
    ) : TableCell<T, String>() {
        private val imageView = ImageView().apply {
            fitWidth = ICON_SIZE
            fitHeight = ICON_SIZE
            isPreserveRatio = true
            isSmooth = true
            // The rounded clip matches the icon size, so icons get 6-pixel rounded corners.
            clip = Rectangle(ICON_SIZE, ICON_SIZE).apply {
                arcWidth = 6.0
                arcHeight = 6.0
            }
        }
        private val label = Hyperlink()
        private val container = HBox(6.0, imageView, label).apply {
            alignment = Pos.CENTER_LEFT
        }
        /**
         * `iconJob` and `currentStock` describe the load for the item this cell shows right now;
         * both are reset on every `updateItem`.
         */
        private var iconJob: Job? = null
        private var currentStock: Stock? = null

        init {
            label.setOnAction { onLabelAction() }
        }

        override fun updateItem(item: String?, empty: Boolean) {
            super.updateItem(item, empty)
            // Cells are reused for other rows, so any pending load for the previous item is
            // cancelled before a new one starts.
            iconJob?.cancel()
            currentStock = null

            if (empty || item == null) {
                graphic = null
            } else {
                label.text = item
                imageView.image = null
                graphic = container

                // Asset keys look like SYMBOL_STK_MARKET; only stocks get an icon.
                val parts = assetKeyExtractor.invoke(this)?.split("_")
                // For example `ABC_STK_NYSE` splits into `ABC`, `STK`, `NYSE` and gives
                // `Stock("ABC", "NYSE")`; a key with fewer than three parts or another second part
                // gets no icon and no link target.
                if (parts != null && parts.size >= 3 && parts[1] == "STK") {
                    val stock = Stock(parts[0], parts[2])
                    currentStock = stock

                    // Each load runs in its own IO scope, so cancelling the view's scope in
                    // `dispose` does not stop it; only `iconJob.cancel()` does.
                    iconJob = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                        // When the loader returns null, the image stays cleared.
                        val image = StockIconLoader.load(stock) ?: return@launch
                        // The image is set on the FX thread, and only if the cell still shows an
                        // equal stock, so a late result cannot land on a row the cell has since
                        // been reused for.
                        Platform.runLater {
                            if (currentStock == stock) imageView.image = image
                        }
                    }
                }
            }
        }

        private fun onLabelAction() {
            // Clicking a symbol that is not a stock does nothing; otherwise the page for the stock
            // opens with a one-day interval.
            val stock = currentStock ?: return
            openURL(tradingViewUrl(stock, 1.days))
        }

        companion object {
            private const val ICON_SIZE = 20.0
        }
    }

    /**
     * Cancelling the view's scope also ends the controller's Job-bound work and the license
     * collector started in `init`.
     */
    override fun dispose() {
        ConnectionManager.accounts.removeListener(accountChangeListener)
        cancel()
    }
}
