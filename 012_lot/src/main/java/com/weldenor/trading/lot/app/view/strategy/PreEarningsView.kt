/*
 * Drives a pre-earnings workflow from one JavaFX panel: running a candidate scan, showing the
 * candidates, picking put and call band strikes, and placing the order. Every displayed value is
 * derived from the controller's state flow and turned into JavaFX properties, while each user
 * action calls a controller method and never edits view state directly. One collector copies the
 * candidate list and strike choices into the table and combos on the FX thread. The
 * syncingFromState flag makes the widget listeners ignore those programmatic changes, so they are
 * not echoed back to the controller. dispose cancels this view's coroutine scope, which stops the
 * collectors launched here.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.business.strategy.state.BandStrike
import com.weldenor.trading.lot.business.strategy.state.PreEarningsCandidate
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.toProperty
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.control.Alert
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TableView
import javafx.util.StringConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane

/**
 * Pre-earnings strategy view: runs the candidate scan, shows the candidates
 * in a table, lets the user pick put/call band strikes in the builder, hand
 * them off to Option Strat and place the order.
 */
class PreEarningsView :
    MigPane("fill", "[grow, fill]"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
    CloseableView
{
    // formatStrike turns 105.0 into "105", because 105.0 % 1.0 is 0.0, and leaves 102.5 as
    // "102.5".
    companion object {
        /** Strike label without a trailing `.0` for whole-number strikes. */
        internal fun formatStrike(strike: Double): String =
            if (strike % 1.0 == 0.0) strike.toInt().toString() else strike.toString()

        /** Shows a band strike as `strike (price)` in the builder combos. */
        private fun bandStrikeConverter() = object : StringConverter<BandStrike>() {
            // A strike of 105.0 priced 1.234 shows as "105 (1.23)", and a null strike shows as ""
            // so the prompt text stays visible. The decimal separator follows the JVM default
            // locale.
            override fun toString(strike: BandStrike?): String =
                strike?.let { "${formatStrike(it.strike)} (${"%.2f".format(it.price)})" } ?: ""

            // The combos are never made editable, so typed text never has to be parsed back into a
            // BandStrike.
            override fun fromString(string: String?): BandStrike? = null
        }
    }

    // All reads go through ctrl.state and all writes through ctrl's methods, so the view holds no
    // strategy data of its own.
    private val ctrl = PreEarningsController
    // Disables the scan button and shows the spinner next to it while the scan status is Running.
    private val scanRunningProperty = SimpleBooleanProperty(false)
    // Already rendered for the current locale.
    private val messageProperty = SimpleStringProperty()
    // Switches the error pseudo-class on the description label.
    private val errorProperty = SimpleBooleanProperty(false)

    /** Disables the builder and order panes while the controller reports the builder as unavailable. */
    private val builderDisabledProperty = SimpleBooleanProperty(true)

    /** The Option Strat handoff needs both strikes. */
    private val optionStratDisabledProperty = SimpleBooleanProperty(true)

    // Rebuilt only when the controller's candidate objects change, so strike edits keep the
    // current table selection.
    private val results: ObservableList<ScanResultRow> = FXCollections.observableArrayList<ScanResultRow>()

    /** Items of the Put/Call strike combos. */
    private val builderPutStrikes: ObservableList<BandStrike> = FXCollections.observableArrayList<BandStrike>()
    private val builderCallStrikes: ObservableList<BandStrike> = FXCollections.observableArrayList<BandStrike>()

    // These are assigned while the UI is built in init. The state collector, launched afterwards,
    // reads them.
    private lateinit var resultTable: TableView<ScanResultRow>
    private lateinit var builderPutCombo: ComboBox<BandStrike>
    private lateinit var builderCallCombo: ComboBox<BandStrike>

    /** Guard against feedback when the state (not the user) sets a selection. */
    private var syncingFromState = false

    // The properties are bound before the UI is built, so the widgets bind to values that are
    // already live.
    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        scanRunningProperty.bindFlow(ctrl.state) { it.scan.status == StrategyStatus.Running }
        // The message goes into a binding that also depends on I18n.localeProperty, so a language
        // switch re-renders the same message without a new state emission.
        val scanMessage = toProperty(ctrl.state.map { it.scan.message }.distinctUntilChanged())
        messageProperty.bind(
            Bindings.createStringBinding(
                { scanMessage.value?.render() ?: "" },
                scanMessage, I18n.localeProperty
            )
        )
        errorProperty.bindFlow(ctrl.state) { it.scan.status == StrategyStatus.Error }
        builderDisabledProperty.bindFlow(ctrl.state) { !it.builderEnabled }
        // Both strikes must be non-null to enable the Option Strat button.
        optionStratDisabledProperty.bindFlow(ctrl.state) { it.putStrike == null || it.callStrike == null }

        addStrategyContentPane(
            columnConstraints = "[grow, push]",
            rowConstraints = "[][][grow, push][][][]",
            sCc = "grow, push, wrap"
        ) {
            buildUi()
        }

        // Shows open trades filtered by the "pre_earnings" key below the strategy content.
        addOpenTradesSection("pre_earnings", "grow, push, hidemode 3, wrap")

        launch {
            // Collection runs on Dispatchers.Default, but JavaFX nodes and observable lists may
            // only be changed on the FX thread, so each emission queues one runLater block.
            ctrl.state.collect { state -> Platform.runLater {
                // The setAll and select calls below fire the table-selection and combo-value
                // listeners. While the flag is true those listeners skip calling back into the
                // controller.
                syncingFromState = true
                try {
                    // The selection is captured before setAll can clear it.
                    val selectedRow = resultTable.selectionModel.selectedItem
                    // Candidates are compared by reference. Example: an emission that only changes
                    // putStrike reuses the same candidate objects, so the table is left untouched.
                    if (results.size != state.candidates.size
                        || results.zip(state.candidates).any { (row, candidate) -> row.candidate !== candidate }
                    ) {
                        results.setAll(state.candidates.map { it.toRow() })
                        // After a rebuild, a table that had a selection gets its first row
                        // selected, and one with none stays unselected. The listener ignores this
                        // change because the flag is set.
                        resultTable.selectionModel.select(
                            if (selectedRow == null) null else results.firstOrNull()
                        )
                    }
                    // Replacing the items can reset a combo's value, so the state's strikes are
                    // selected again afterwards.
                    builderPutStrikes.setAll(state.putStrikes)
                    builderCallStrikes.setAll(state.callStrikes)
                    // A null strike in the state clears the combo.
                    builderPutCombo.selectionModel.select(state.putStrike)
                    builderCallCombo.selectionModel.select(state.callStrike)
                } finally {
                    // The flag is cleared in finally, so an exception cannot leave the listeners
                    // muted.
                    syncingFromState = false
                }
            }
            }
        }
    }

    private fun MigPane.buildUi() {
        addLabel(constraints = "wrap") {
            i18nText("preEarnings.title.heading")
            styleClass += "heading1"
        }
        addSeparator("growx, wrap")

        // Scan button and its progress indicator, side by side.
        addMigPane("ins 0", "[][]", constraints = "growx, wrap") {
            addButton {
                i18nText("preEarnings.scan.button")
                // A scan is allowed only when an active market exists, is healthy, and no scan is
                // already running.
                val marketHealthy = SimpleBooleanProperty(false).apply {
                    bindFlow(ConnectionManager.activeMarket.value) { it != null && it.healthy }
                }
                disableProperty().bind(scanRunningProperty.or(marketHealthy.not()))
                setOnAction { ctrl.startScan() }
            }
            addProgressIndicator("h 24lp") {
                visibleProperty().bind(scanRunningProperty)
                // A hidden indicator also drops out of layout, so it takes no space.
                managedProperty().bind(visibleProperty())
            }
        }

        resultTable = addTableView(results, "grow, push, wrap") {
            // Extra width goes to the last column, the status text.
            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
            placeholder = Label().apply { i18nText("preEarnings.noScanPlaceholder.label") }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.candidate.ticker) }) {
                textProperty().bind(strategyText("preEarnings.ticker.column"))
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.candidate.reportDate.toString()) }) {
                textProperty().bind(strategyText("preEarnings.earnings.column"))
            }
            // Null report times and expiries are shown as an en dash.
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.candidate.reportTime ?: "–") }) {
                textProperty().bind(strategyText("preEarnings.time.column"))
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.candidate.ed1?.toString() ?: "–") }) {
                textProperty().bind(strategyText("preEarnings.shortExpiry.column"))
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.candidate.ed2?.toString() ?: "–") }) {
                textProperty().bind(strategyText("preEarnings.longExpiry.column"))
            }
            // These columns show strings already formatted by toRow.
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.dte) }) {
                textProperty().bind(strategyText("preEarnings.dte.column"))
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.tickSize) }) {
                textProperty().bind(strategyText("preEarnings.tickSize.column"))
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.spreadWidth) }) {
                textProperty().bind(strategyText("preEarnings.spreadWidth.column"))
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.longIvRamp) }) {
                textProperty().bind(strategyText("preEarnings.longIvRamp.column"))
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.bandCalls) }) {
                textProperty().bind(strategyText("preEarnings.bandCalls.column"))
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.bandPuts) }) {
                textProperty().bind(strategyText("preEarnings.bandPuts.column"))
            }
            addColumn(cellValueFactory = { SimpleObjectProperty(it.value.status) }) {
                textProperty().bind(strategyText("preEarnings.status.column"))
            }
            // Only user selections reach the controller, as the selected ticker, or null when the
            // selection is cleared.
            selectionModel.selectedItemProperty().addListener { _, _, row ->
                if (!syncingFromState) ctrl.select(row?.candidate?.ticker)
            }
        }

        // The builder sits above the order pane, and both are disabled through
        // builderDisabledProperty.
        add(createBuilderPane(), "growx, wrap")
        add(createOrderPane(), "growx, wrap")

        val description = addLabel(constraints = "growx") {
            styleClass += "description"
            textProperty().bind(messageProperty)
        }
        // The listener only fires on changes, so the label starts without the error class,
        // matching the initial false.
        errorProperty.addListener { _, _, error ->
            description.pseudoClassStateChanged(errorPClass, error)
        }

        launch {
            // Each alert opens a non-blocking warning dialog using the alert's toString as its
            // text.
            ctrl.alerts.collect { alert ->
                Platform.runLater { Alert(Alert.AlertType.WARNING, alert.toString()).show() }
            }
        }
    }

    /**
     * Order section: exposure disclaimer, quantity, desk account, transmit,
     * place button, progress and the result feedback.
     */
    private fun createOrderPane(): MigPane = MigPane(
        "ins 0",
        "[][60lp][][160lp][][][]",
    ).apply {
        val state = ctrl.state

        addOrderDisclaimer("hidemode 3, span, growx, wrap")

        addLabel { i18nText("preEarnings.quantity.label") }
        // The field receives a value only when the quantity changes. An edit whose convertedValue
        // is null is not sent to setQuantity.
        addLotTextField(
            state.map { it.quantity }.distinctUntilChanged().map { LotTextFieldState(convertedValue = it) },
            { lotState -> lotState.convertedValue?.let { ctrl.setQuantity(it) } },
            LotConverter.INT,
        )

        addLabel { i18nText("preEarnings.account.label") }
        // The account combo shares ctrl.deskSelection, and that selection also feeds the place
        // button's enablement.
        addDeskAccountComboBox(this@PreEarningsView, ctrl.deskSelection) {
            promptTextProperty().bind(strategyText("preEarnings.account.prompt"))
        }

        addCheckBox {
            i18nText("preEarnings.transmit.check")
            // The binding is two-way: state changes set the checkbox, and the lambda given to
            // toProperty passes user toggles to setTransmit.
            selectedProperty().bindBidirectional(
                toProperty(state.map { it.transmit }.distinctUntilChanged()) { ctrl.setTransmit(it) }
            )
        }

        addButton {
            i18nText("preEarnings.placeOrder.button")
            styleClass += "btn-primary"
            // The desk's connection is not part of canPlace, so it is checked separately here.
            val canPlaceProp = toProperty(state.map { it.canPlace }.distinctUntilChanged())
            val deskConnected = toProperty(ctrl.deskSelection.value)
            disableProperty().bind(
                Bindings.createBooleanBinding(
                    {
                        // The button is enabled only if canPlace is true and the desk exists, has
                        // orders and is healthy. Example: canPlace true with a healthy desk whose
                        // orders is null leaves it disabled. A null canPlace also disables it.
                        if (canPlaceProp.value == true) {
                            val desk: Desk? = deskConnected.value
                            !(desk != null && desk.orders != null && desk.healthy)
                        } else {
                            true
                        }
                    },
                    canPlaceProp, deskConnected
                )
            )
            setOnAction { ctrl.placeOrder() }
        }

        // Visible only while the order status is Running.
        addProgressIndicator("h 24lp") {
            visibleProperty().bind(
                toProperty(state.map { it.order.status == StrategyStatus.Running }.distinctUntilChanged())
            )
            managedProperty().bind(visibleProperty())
        }

        val lblOrderMessage = addLabel(constraints = "growx") {
            styleClass += "description"
            // Re-rendered on locale changes, in the same way as the scan message.
            val msgProperty = toProperty(state.map { it.order.message }.distinctUntilChanged())
            textProperty().bind(
                Bindings.createStringBinding(
                    { msgProperty.value?.render() ?: "" },
                    msgProperty, I18n.localeProperty
                )
            )
        }
        launch {
            // Every state emission queues a runLater that sets the error class on the order
            // message when the order status is Error and clears it otherwise.
            state.collect { uiState ->
                val isError = uiState.order.status == StrategyStatus.Error
                Platform.runLater { lblOrderMessage.pseudoClassStateChanged(errorPClass, isError) }
            }
        }

        // Order entry follows the builder's enabled state.
        disableProperty().bind(builderDisabledProperty)
    }

    /** Put/Call strike selection + Open-Option-Strat button. */
    private fun createBuilderPane(): MigPane = MigPane("ins 0", "[][160lp][][160lp][]").apply {
        addLabel { i18nText("preEarnings.ratioDoubleCalendar.label") }
        addLabel { i18nText("preEarnings.put.label") }
        // The combo uses the shared list directly, so setAll in the state collector updates its
        // items in place.
        builderPutCombo = ComboBox(builderPutStrikes).apply {
            promptTextProperty().bind(strategyText("preEarnings.putStrike.prompt"))
            converter = bandStrikeConverter()
            maxWidth = Double.MAX_VALUE
            // A null value, for example after the items are replaced, is not forwarded. Only a
            // non-null pick made while not syncing reaches setPutStrike.
            valueProperty().addListener { _, _, strike ->
                if (!syncingFromState && strike != null) ctrl.setPutStrike(strike)
            }
        }
        add(builderPutCombo, "growx")

        addLabel { i18nText("preEarnings.call.label") }
        builderCallCombo = ComboBox(builderCallStrikes).apply {
            promptTextProperty().bind(strategyText("preEarnings.callStrike.prompt"))
            converter = bandStrikeConverter()
            maxWidth = Double.MAX_VALUE
            // Same rule as the put combo, forwarding to setCallStrike.
            valueProperty().addListener { _, _, strike ->
                if (!syncingFromState && strike != null) ctrl.setCallStrike(strike)
            }
        }
        add(builderCallCombo, "growx")

        addButton {
            i18nText("preEarnings.optionStrat.button")
            disableProperty().bind(optionStratDisabledProperty)
            setOnAction { ctrl.openInOptionStrat() }
        }

        // This pane and the order pane share one disabled flag, so they are enabled and disabled
        // together.
        disableProperty().bind(builderDisabledProperty)
    }

    /** One row in the candidate table. */
    data class ScanResultRow(
        val candidate: PreEarningsCandidate,
        val dte: String,
        val tickSize: String,
        val spreadWidth: String,
        val longIvRamp: String,
        val bandCalls: String,
        val bandPuts: String,
        val status: String,
    )

    /** Formats a scan candidate for the candidate table. */
    private fun PreEarningsCandidate.toRow(): ScanResultRow {
        /**
         * A missing value becomes an empty cell rather than an en dash.
         */
        val dte = this.dte ?: ""

        /**
         * A null tickOk leaves the cell empty, while true and false map to localized yes/no
         * strings.
         */
        val tickSize = when (tickOk) {
            true -> strategyString("preEarnings.tickOkYes")
            false -> strategyString("preEarnings.tickOkNo")
            null -> ""
        }

        /**
         * Example: width 0.30, average 0.12, spreadOk true and limit 0.50 give "Ø 0.12 / max 0.30
         * ✓ (≤0.50)". A null width gives "" even when an average exists.
         */
        val spreadWidth = this.spreadWidth?.let { width ->
            buildString {
                spreadAvg?.let { avg -> append("Ø %.2f / ".format(avg)) }
                append("max %.2f".format(width))
                when (spreadOk) {
                    true -> append(" ✓")
                    false -> append(" ✗")
                    null -> Unit
                }
                spreadLimit?.let { limit -> append(" (≤%.2f)".format(limit)) }
            }
        } ?: ""

        /**
         * The average is a fraction shown as a signed percentage. Example: 0.153 over 4 events
         * gives "+15 % (Ø 4)".
         */
        val longIvRamp = this.longIvRampAvg?.let { avg ->
            "%+.0f %% (Ø %d)".format(avg * 100, this.longIvRampEvents)
        } ?: ""

        /**
         * Example: strikes 105.0 at 1.2 and 110.0 at 0.8 give "105 (1.20), 110 (0.80)", and an
         * empty band gives "".
         */
        val bandCalls = this.bandCalls.joinToString(", ") {
            "${formatStrike(it.strike)} (${"%.2f".format(it.price)})"
        }
        val bandPuts = this.bandPuts.joinToString(", ") {
            "${formatStrike(it.strike)} (${"%.2f".format(it.price)})"
        }

        /**
         * The two known sources are localized, any other value is shown raw, and a null source
         * becomes an en dash.
         */
        val source = when (this.source) {
            "company" -> strategyString("preEarnings.sourceConfirmed")
            "estimation" -> strategyString("preEarnings.sourceEstimation")
            else -> this.source ?: "–"
        }
        /**
         * A note, when present, is appended after an em dash, for example "<source> — <note>".
         */
        val status = buildString {
            append(source)
            this@toRow.note?.let { note ->
                append(" — ")
                append(note.renderPreEarningsNote())
            }
        }

        /**
         * The candidate object is kept in the row so that later emissions can be compared with it
         * by reference.
         */
        return ScanResultRow(this, dte, tickSize, spreadWidth, longIvRamp, bandCalls, bandPuts, status)
    }

    override fun dispose() {
        // Cancels the SupervisorJob, which ends the coroutines launched in this scope, including
        // the state, alert and order-message collectors.
        cancel()
    }
}
