/*
 * Builds the MMS form as a JavaFX MigPane in which the controller's state flow is the one source
 * every widget renders from. Each binding maps MMSViewState to the single value it needs, drops
 * repeats with distinctUntilChanged and turns the result into a property. Edits go back through
 * the controller's setters or through setField, and the controller's updates come back the same
 * way. Collectors launched here run on the Default dispatcher and hop to the FX thread with fx
 * only to touch a node; cancelling the view's scope ends all of them.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.FlowObjectProperty
import com.weldenor.trading.lot.util.coroutine.fx
import com.weldenor.trading.lot.util.coroutine.toProperty
import javafx.beans.binding.Bindings
import javafx.collections.FXCollections
import javafx.util.StringConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane

/**
 * MMS (ARGON) screen: account, quantity and transmit; the zone (bull trades the put side, bear the
 * call side) with its bounds and trading window; the short and optional long leg of each side; the
 * price index settings. While the task runs, the chosen contracts, their prices and the price index
 * are shown. Written in the style of the sibling screens (IWM, Magic Mahomes) from the screen's
 * state ([MMSViewState]), its defaults mapping (MMSView.kt) and the mms bundle.
 */
class MMSView : MigPane("fill", "[][]"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
    CloseableView {

    /** The controller shares this view's job, so dispose also stops the controller's work. */
    internal val ctrl = MMSController(coroutineContext[Job]!!)
    /**
     * Read once at construction; every binding, display and collector below derives from this
     * flow, so one controller update reaches all of them.
     */
    private val state: MutableStateFlow<MMSViewState> = ctrl.state
    /**
     * The desk chosen in the account selector, as a property; in this view it is read only by the
     * start button's enable rule.
     */
    private val deskProperty: FlowObjectProperty<Desk?> = ctrl.deskSelection.value.toProperty()

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        // The whole form stays disabled while there is no active market.
        disableProperty().bind(ConnectionManager.activeMarket.value.map { it == null }.distinctUntilChanged().toProperty())

        // The outer pane has two columns, so headings, separators and section panes span 2 and
        // wrap to start their own row.
        addLabel(constraints = "span 2, wrap") {
            i18nText("mms.title.heading")
            styleClass += "heading1"
        }
        addSeparator("growx, span 2, wrap")

        // Four columns (label, growing field, label, growing field) let two fields share a row; a
        // field given "span 3, wrap" fills the rest of its row alone.
        addMigPane("fill, ins 0", "[][grow, push][][grow, push]", constraints = "growx, span 2, wrap") {
            addLabel { i18nText("mms.account.label") }
            addDeskAccountComboBox(ctrl.deskSelection, "span 3, wrap") {
                promptTextProperty().bind(strategyText("mms.account.prompt"))
            }
            addField("mms.quantity.label", "quantity", LotConverter.INT, { it.quantity }, { copy(quantity = it) }, "span 3, wrap")

            addLabel { i18nText("mms.zone.label") }
            // The else branch of the converter covers null, when no zone is chosen yet, and
            // renders it as empty text.
            addComboBox(FXCollections.observableArrayList(Direction.LONG, Direction.SHORT), "span 3, wrap") {
                converter = object : StringConverter<Direction>() {
                    override fun toString(value: Direction?): String = when (value) {
                        Direction.LONG -> strategyString("mms.zone.bull")
                        Direction.SHORT -> strategyString("mms.zone.bear")
                        else -> ""
                    }

                    // Typed text is never parsed into a direction; a zone reaches the state only
                    // through the selection binding below.
                    override fun fromString(string: String?): Direction? = null
                }
                // Two-way: the state's direction drives the selection, and a user selection goes
                // to ctrl.setDirection; distinctUntilChanged stops updates that leave the
                // direction alone from touching the combo box.
                valueProperty().bindBidirectional(state.map { it.direction }.distinctUntilChanged().toProperty { ctrl.setDirection(it) })
            }
            // The name argument is what setField receives, and the last lambda writes the parsed
            // value back, e.g. apply(4500.0) yields copy(zoneStart = 4500.0).
            addField("mms.zoneStart.label", "zoneStart", LotConverter.DOUBLE, { it.zoneStart }, { copy(zoneStart = it) })
            addField("mms.zoneEnd.label", "zoneEnd", LotConverter.DOUBLE, { it.zoneEnd }, { copy(zoneEnd = it) }, "wrap")
            addField("mms.startTime.label", "startTime", LOCAL_TIME_CONVERTER, { it.startTime }, { copy(startTime = it) })
            addField("mms.endTime.label", "endTime", LOCAL_TIME_CONVERTER, { it.endTime }, { copy(endTime = it) }, "wrap")
            addField("mms.maxSignals.label", "maxSignals", LotConverter.INT, { it.maxSignals }, { copy(maxSignals = it) }, "span 3, wrap")
        }

        addSeparator("growx, span 2, wrap")
        addMigPane("fill, ins 0", "[][grow, push][][grow, push]", constraints = "growx, span 2, wrap") {
            addLabel(constraints = "span 4, wrap") { i18nText("mms.shortPut.heading"); styleClass += "heading2" }
            // Label keys repeat across the legs but field names do not, so each input is tracked
            // under its own name.
            addField("mms.targetPrice.label", "targetPriceShortPut", LotConverter.DOUBLE, { it.targetPriceShortPut }, { copy(targetPriceShortPut = it) })
            addField("mms.maxDeviation.label", "maxDeviationShortPut", LotConverter.DOUBLE, { it.maxDeviationShortPut }, { copy(maxDeviationShortPut = it) }, "wrap")
            addField("mms.takeProfit.label", "tpShortPut", LotConverter.DOUBLE, { it.tpShortPut }, { copy(tpShortPut = it) })
            addField("mms.stopLoss.label", "slShortPut", LotConverter.DOUBLE, { it.slShortPut }, { copy(slShortPut = it) }, "wrap")

            addLabel(constraints = "span 4, wrap") { i18nText("mms.shortCall.heading"); styleClass += "heading2" }
            addField("mms.targetPrice.label", "targetPriceShortCall", LotConverter.DOUBLE, { it.targetPriceShortCall }, { copy(targetPriceShortCall = it) })
            addField("mms.maxDeviation.label", "maxDeviationShortCall", LotConverter.DOUBLE, { it.maxDeviationShortCall }, { copy(maxDeviationShortCall = it) }, "wrap")
            addField("mms.takeProfit.label", "tpShortCall", LotConverter.DOUBLE, { it.tpShortCall }, { copy(tpShortCall = it) })
            addField("mms.stopLoss.label", "slShortCall", LotConverter.DOUBLE, { it.slShortCall }, { copy(slShortCall = it) }, "wrap")

            // The check mark follows the state's withLong, and a click goes to ctrl.setWithLong.
            addCheckBox(constraints = "span 4, wrap") {
                i18nText("mms.withLong.check")
                selectedProperty().bindBidirectional(state.map { it.withLong }.distinctUntilChanged().toProperty { ctrl.setWithLong(it) })
            }
            addLabel(constraints = "span 4, wrap") { i18nText("mms.longPut.heading"); styleClass += "heading2" }
            addField("mms.targetPrice.label", "targetPriceLongPut", LotConverter.DOUBLE, { it.targetPriceLongPut }, { copy(targetPriceLongPut = it) })
            addField("mms.maxDeviation.label", "maxDeviationLongPut", LotConverter.DOUBLE, { it.maxDeviationLongPut }, { copy(maxDeviationLongPut = it) }, "wrap")
            addLabel(constraints = "span 4, wrap") { i18nText("mms.longCall.heading"); styleClass += "heading2" }
            addField("mms.targetPrice.label", "targetPriceLongCall", LotConverter.DOUBLE, { it.targetPriceLongCall }, { copy(targetPriceLongCall = it) })
            addField("mms.maxDeviation.label", "maxDeviationLongCall", LotConverter.DOUBLE, { it.maxDeviationLongCall }, { copy(maxDeviationLongCall = it) }, "wrap")
        }

        addSeparator("growx, span 2, wrap")
        // Same four-column grid; the three threshold pairs each take one row, long on the left and
        // short on the right.
        addMigPane("fill, ins 0", "[][grow, push][][grow, push]", constraints = "growx, span 2, wrap") {
            addLabel(constraints = "span 4, wrap") { i18nText("mms.priceIndex.heading"); styleClass += "heading2" }
            addField("mms.piPeriod.label", "piPeriod", LotConverter.INT, { it.piPeriod }, { copy(piPeriod = it) })
            addField("mms.smaPeriod.label", "smaPeriod", LotConverter.INT, { it.smaPeriod }, { copy(smaPeriod = it) }, "wrap")
            addField("mms.piLongThreshold1.label", "piLongThreshold1", LotConverter.DOUBLE, { it.piLongThreshold1 }, { copy(piLongThreshold1 = it) })
            addField("mms.piShortThreshold1.label", "piShortThreshold1", LotConverter.DOUBLE, { it.piShortThreshold1 }, { copy(piShortThreshold1 = it) }, "wrap")
            addField("mms.piLongThreshold2.label", "piLongThreshold2", LotConverter.DOUBLE, { it.piLongThreshold2 }, { copy(piLongThreshold2 = it) })
            addField("mms.piShortThreshold2.label", "piShortThreshold2", LotConverter.DOUBLE, { it.piShortThreshold2 }, { copy(piShortThreshold2 = it) }, "wrap")
            addField("mms.piLongThreshold3.label", "piLongThreshold3", LotConverter.DOUBLE, { it.piLongThreshold3 }, { copy(piLongThreshold3 = it) })
            addField("mms.piShortThreshold3.label", "piShortThreshold3", LotConverter.DOUBLE, { it.piShortThreshold3 }, { copy(piShortThreshold3 = it) }, "wrap")
        }

        addSeparator("growx, span 2, wrap")
        // Two columns for the action area: the transmit check, the disclaimer, the button row and
        // the status lines.
        addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
            addCheckBox(constraints = "span 2, wrap") {
                i18nText("mms.transmit.check")
                selectedProperty().bindBidirectional(state.map { it.transmit }.distinctUntilChanged().toProperty { ctrl.setTransmit(it) })
            }
            addOrderDisclaimer()

            // "split 3" puts start, cancel and the progress indicator in one cell; hidemode 3 lets
            // a hidden control take no space, so start and cancel swap in place as taskRunning
            // flips.
            addButton(constraints = "gap top 10, hidemode 3, span 2, split 3") {
                i18nText("mms.startTrade.button")
                styleClass += "btn-primary"
                setOnAction { ctrl.startTrade() }
                val canStart = state.map { it.canStartTrade }.distinctUntilChanged().toProperty()
                // Starting needs a complete, valid form and a healthy desk with orders.
                disableProperty().bind(Bindings.createBooleanBinding({
                    // Enabled only when canStart is true and the desk is non-null, healthy and has
                    // orders; a null on either side counts as false, e.g. canStart true with an
                    // unhealthy desk gives false || true, so the button stays disabled.
                    canStart.value != true || deskProperty.value?.let { it.orders != null && it.healthy } != true
                }, canStart, deskProperty))
                // Start uses the negated flag and cancel the flag itself, so exactly one of the
                // two buttons is visible at any time.
                visibleProperty().bind(state.map { !it.taskRunning }.distinctUntilChanged().toProperty())
            }
            addButton(constraints = "gap top 10, hidemode 3") {
                i18nText("mms.cancelTrade.button")
                styleClass += "btn-ghost"
                setOnAction { ctrl.cancelTrade() }
                visibleProperty().bind(state.map { it.taskRunning }.distinctUntilChanged().toProperty())
            }
            // The spinner shows with the cancel button and ends the action row.
            addProgressIndicator("hidemode 3, h 24lp, wrap") {
                visibleProperty().bind(state.map { it.taskRunning }.distinctUntilChanged().toProperty())
            }

            // The contract and the price are joined with a space and trimmed, so an empty price
            // leaves no trailing space ("X " becomes "X") and two empty parts show nothing.
            addDisplay("mms.shortContract.label") { "${it.shortContractDisplay} ${it.shortPriceDisplay}".trim() }
            addDisplay("mms.longContract.label") { "${it.longContractDisplay} ${it.longPriceDisplay}".trim() }
            addDisplay("mms.priceIndexValue.label") { it.priceIndexDisplay }
        }

        addSeparator("growx, span 2, wrap")
        // Kept in a val so the collectors below can restyle it and show or hide it.
        val description = addLabel(constraints = "span 2, wrap") {
            styleClass += "description"
            // A null message gives empty text; whether the label shows at all is decided by a
            // collector below.
            val msg = state.map { it.message }.distinctUntilChanged().toProperty()
            // The locale is a dependency, so the message re-renders when the language changes.
            textProperty().bind(Bindings.createStringBinding({ msg.value?.render() ?: "" }, msg, I18n.localeProperty))
        }
        // Takes up the leftover height so the form stays at the top.
        addRegion("growy, pushy")

        // Toggles the error pseudo-class only when isError actually changes; the node change
        // itself runs on the FX thread.
        launch {
            state.map { it.isError }.distinctUntilChanged().collect { fx { description.pseudoClassStateChanged(errorPClass, it) } }
        }
        launch {
            // The description is hidden while there is no message, so an empty label takes no
            // visible space.
            state.map { it.message != null }.distinctUntilChanged().collect { fx { description.isVisible = it } }
        }
        // Runs for the lifetime of the view's scope.
        launch { collectAlerts() }
    }

    /**
     * One labelled input: the field shows the form's value and hands each edit to the controller,
     * which also remembers whether the input is valid.
     */
    private fun <T> MigPane.addField(
        key: String,
        name: String,
        converter: LotConverter<T>,
        value: (MMSViewState) -> T?,
        apply: MMSViewState.(T?) -> MMSViewState,
        constraints: String? = null,
    ) {
        // The label comes from the bundle key; the field sits in the next column.
        addLabel { i18nText(key) }
        // The field's text is the converter's rendering of the state value, or empty when it is
        // null; each edit goes to ctrl.setField with the field name and the apply lambda.
        addLotTextField(
            state.map { s -> value(s)?.let { converter.toString(it) } ?: "" }.distinctUntilChanged(),
            { field -> ctrl.setField(name, field, apply) },
            converter,
            constraints = constraints,
        )
    }

    /** One read-only line of the running task's status. */
    private fun MigPane.addDisplay(key: String, text: (MMSViewState) -> String) {
        // Key label on the left; the value label next to it wraps, so each display takes one row.
        addLabel { i18nText(key) }
        addLabel(constraints = "wrap") {
            // Recomputed on every state change, but the text is pushed only when it differs.
            textProperty().bind(state.map { text(it) }.distinctUntilChanged().toProperty())
        }
    }

    /**
     * Cancelling here ends every collector launched in init.
     */
    override fun dispose() = cancel()
}
