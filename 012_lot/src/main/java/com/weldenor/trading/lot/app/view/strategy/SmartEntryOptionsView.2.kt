/*
 * Builds an entry form for an underlying, a desk account and four option legs (long put, long
 * call, short put, short call), all driven by the controller's state flow. Each state-driven
 * control watches its own slice of `state` through map, distinctUntilChanged and toProperty, so it
 * refreshes only when that slice changes. User edits travel back through the controller's setters,
 * and every text field also reports its validity by name through setFieldValidity. The view is its
 * own coroutine scope: the controller gets its Job, helper coroutines are launched in it, and
 * dispose cancels them together, so a closing owner must call dispose.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.javafx.component.LotValidator
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.SmartEntryOptionsStrategy
import com.weldenor.trading.lot.business.strategy.SmartEntryUnderlying
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.toProperty

import javafx.beans.binding.Bindings
import javafx.collections.FXCollections
import javafx.scene.control.Label

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import org.tbee.javafx.scene.layout.MigPane

/**
 * The scope uses a SupervisorJob, so a failing child coroutine does not cancel the others. Blocks
 * launched here start on Dispatchers.Default rather than the JavaFX thread. CloseableView is what
 * lets an owner end that scope through dispose.
 */
class SmartEntryOptionsView : MigPane("fill", "[grow][grow]"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {
    /**
     * The context is built with a SupervisorJob, so the lookup always finds a Job and the `!!`
     * cannot throw. Because the controller gets that same Job, cancelling the view's scope also
     * cancels it.
     */
    internal val ctrl = SmartEntryOptionsController(coroutineContext[Job]!!)
    internal val state = ctrl.state

    /**
     * The view is passed in as the scope for this license-derived state. Its current value is read
     * each time the quantity validator runs, not captured once.
     */
    private val maxQuantityState = LicenseManager.argonSmartEntryMaxQuantityState(this@SmartEntryOptionsView)

    /**
     * A null result means the quantity is acceptable. Otherwise the rendered violation becomes the
     * field's error. One instance is shared by all four quantity fields, so they all check against
     * the same limit.
     */
    private val quantityValidator = LotValidator<Int> { q ->
        SmartEntryOptionsStrategy.quantityLimitViolation(q, maxQuantityState.value)?.render()
    }

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        // The whole pane, children included, is disabled while the state's `disabled` flag is
        // true. distinctUntilChanged keeps repeated equal values from touching the property.
        disableProperty().bind(state.map { it.disabled }.distinctUntilChanged().toProperty())

        // ── Title ─────────────────────────────────────────────────────────────
        addLabel(sCc = "span 2, wrap") {
            i18nText("smartEntryOptions.title.heading")
            styleClass += "heading1"
        }
        addSeparator("growx, span 2, wrap")

        // ── Underlying ─────────────────────────────────────────────────────────
        addMigPane("ins 0", "[][grow, push]", sCc = "growx, span 2, wrap") {
            addLabel {
                i18nText("smartEntryOptions.underlying.label")
            }
            // The list is kept in a variable so that the same observable instance can be handed to
            // syncUnderlyingItems below. Changes made to it then show up directly in the combo
            // box.
            val underlyingItems = FXCollections.observableArrayList(SmartEntryUnderlying.entries)
            addComboBox<SmartEntryUnderlying>(underlyingItems, "wrap") {
                // This is a two-way link. State changes set the selection, and a user selection is
                // written back through the toProperty lambda. A null selection is dropped by
                // `let`, so clearing the combo never reaches the controller.
                valueProperty().bindBidirectional(
                    state.map { it.underlying }.distinctUntilChanged().toProperty { v ->
                        v?.let(ctrl::setUnderlying)
                    }
                )
            }
            // This coroutine is launched in the view's scope, not a child scope of the inner pane,
            // so it ends only when dispose cancels the view.
            launch { syncUnderlyingItems(underlyingItems) }
        }

        addSeparator("growx, span 2, wrap")

        // ── Account combo + Transmit ───────────────────────────────────────────
        addMigPane("fill, ins 0", "[][grow, push]", sCc = "growx, span 2, wrap") {
            addLabel {
                i18nText("smartEntryOptions.account.label")
            }
            addDeskAccountComboBox(ctrl.deskSelection, "wrap") {
                // The prompt text comes from strategyText instead of i18nText, but it is still
                // looked up by a message key.
                promptTextProperty().bind(strategyText("smartEntryOptions.account.prompt"))
            }
            addCheckBox(sCc = "wrap") {
                i18nText("smartEntryOptions.transmit.check")
                // The checkbox is two-way bound like the underlying combo. Every write, true or
                // false, is forwarded to setTransmit. The controller can also lock it
                // independently through `transmitDisabled`.
                selectedProperty().bindBidirectional(
                    state.map { it.transmit }.distinctUntilChanged().toProperty { v ->
                        ctrl.setTransmit(v)
                    }
                )
                disableProperty().bind(
                    state.map { it.transmitDisabled }.distinctUntilChanged().toProperty()
                )
            }
        }

        addSeparator("growx, span 2, wrap")
        addMigPane("ins 0", "[][][grow]", sCc = "growx") {
            // ── Long Put ──────────────────────────────────────────────────────────
            addLabel(sCc = "wrap") {
                i18nText("smartEntryOptions.longPut.heading")
            }
            addLabel {
                i18nText("smartEntryOptions.targetPriceLongPut.label")
            }
            // This is a nullable field, so clearing the text sends null to the controller as long
            // as the field has no errors. While the text is invalid, nothing is forwarded and only
            // the validity flag for this name changes.
            addBoundNullableLotField("targetPriceLongPut", state.map { it.targetPriceLongPut }, LotConverter.DOUBLE) { v ->
                ctrl.setTargetPriceLongPut(v)
            }

            addLabel {
                i18nText("smartEntryOptions.quantityLongPut.label")
            }
            // Only the quantity fields carry the license validator. A quantity that violates the
            // limit marks the field invalid, and the controller keeps its last valid quantity.
            addBoundNullableLotField("quantityLongPut", state.map { it.quantityLongPut }, LotConverter.INT,
                validators = listOf(quantityValidator)
            ) { v -> ctrl.setQuantityLongPut(v) }

            addLabel {
                i18nText("smartEntryOptions.contractLongPut.label")
            }
            // These are read-only labels. The contract and price text are shown exactly as the
            // state provides them.
            addLabel(sCc = "wrap") { textProperty().bind(state.map { it.longPutContract }.distinctUntilChanged().toProperty()) }

            addLabel {
                i18nText("smartEntryOptions.priceLongPut.label")
            }
            addLabel(sCc = "wrap") { textProperty().bind(state.map { it.longPutPrice }.distinctUntilChanged().toProperty()) }
            // The preview sits under the leg's fields and collapses when its part list is empty.
            // The disclaimer follows it.
            addOrderPreview(state.map { it.longPutPreview })
            addOrderDisclaimer()

            addButton(sCc = "wrap") {
                i18nText("smartEntryOptions.placeLongPut.button")
                styleClass += "btn-primary"
                // Pressing the button only asks the controller to place the order. Whether the
                // button can be pressed depends entirely on `longPutDisabled` in the state.
                setOnAction { ctrl.placeLongPut() }
                disableProperty().bind(
                    state.map { it.longPutDisabled }.distinctUntilChanged().toProperty()
                )
            }
        }

        // ── Long Call ─────────────────────────────────────────────────────────
        addMigPane("ins 0", "[][][grow]", sCc = "growx, wrap") {
            addLabel(sCc = "wrap") {
                i18nText("smartEntryOptions.longCall.heading")
            }
            addLabel {
                i18nText("smartEntryOptions.targetPriceLongCall.label")
            }
            addBoundNullableLotField("targetPriceLongCall", state.map { it.targetPriceLongCall }, LotConverter.DOUBLE) { v ->
                ctrl.setTargetPriceLongCall(v)
            }

            addLabel {
                i18nText("smartEntryOptions.quantityLongCall.label")
            }
            // This mirrors the long put quantity field, including the shared limit validator,
            // under its own validity name.
            addBoundNullableLotField("quantityLongCall", state.map { it.quantityLongCall }, LotConverter.INT,
                validators = listOf(quantityValidator)
            ) { v ->
                ctrl.setQuantityLongCall(v)
            }

            addLabel {
                i18nText("smartEntryOptions.contractLongCall.label")
            }
            addLabel(sCc = "wrap") { textProperty().bind(state.map { it.longCallContract }.distinctUntilChanged().toProperty()) }

            addLabel {
                i18nText("smartEntryOptions.priceLongCall.label")
            }
            addLabel(sCc = "wrap") { textProperty().bind(state.map { it.longCallPrice }.distinctUntilChanged().toProperty()) }
            addOrderPreview(state.map { it.longCallPreview })
            addOrderDisclaimer()

            addButton(sCc = "wrap") {
                i18nText("smartEntryOptions.placeLongCall.button")
                styleClass += "btn-primary"
                setOnAction { ctrl.placeLongCall() }
                disableProperty().bind(
                    state.map { it.longCallDisabled }.distinctUntilChanged().toProperty()
                )
            }
        }

        addSeparator("growx, span 2, wrap")
        addMigPane("ins 0", "[][][grow]", sCc = "growx") {
            // ── Short Put — Bullish ───────────────────────────────────────────────
            addLabel(sCc = "wrap") {
                i18nText("smartEntryOptions.shortPutBullish.heading")
            }
            addLabel {
                i18nText("smartEntryOptions.tpShortPut.label")
            }
            // Take-profit and hard stop-loss are plain doubles. An empty field is sent as null.
            addBoundNullableLotField("tpShortPut", state.map { it.tpShortPut }, LotConverter.DOUBLE) { v -> ctrl.setTpShortPut(v) }

            addLabel {
                i18nText("smartEntryOptions.slHardShortPut.label")
            }
            addBoundNullableLotField("slHardShortPut", state.map { it.slHardShortPut }, LotConverter.DOUBLE) { v ->
                ctrl.setSlHardShortPut(v)
            }

            addLabel {
                i18nText("smartEntryOptions.timeExitShortPut.label")
            }
            // This uses DurationConverter rather than a LotConverter constant, so the field
            // converts its text to a duration-typed value for setTimeExitShortPut.
            addBoundNullableLotField("timeExitShortPut", state.map { it.timeExitShortPut }, DurationConverter) { v ->
                ctrl.setTimeExitShortPut(v)
            }

            addSeparator("growx, span, wrap")
            addLabel {
                i18nText("smartEntryOptions.targetPriceShortPut.label")
            }
            // The empty constraint overrides the helper's default "wrap", so the max deviation
            // label and field continue on the same row.
            addBoundNullableLotField("targetPriceShortPut", state.map { it.targetPriceShortPut }, LotConverter.DOUBLE,
                sCc = ""
            ) { v ->
                ctrl.setTargetPriceShortPut(v)
            }

            addLabel {
                i18nText("smartEntryOptions.maxDeviationShortPut.label")
            }
            addBoundNullableLotField("maxDeviationShortPut", state.map { it.maxDeviationShortPut }, LotConverter.DOUBLE) { v ->
                ctrl.setMaxDeviationShortPut(v)
            }

            addLabel {
                i18nText("smartEntryOptions.quantityShortPut.label")
            }
            addBoundNullableLotField("quantityShortPut", state.map { it.quantityShortPut }, LotConverter.INT,
                validators = listOf(quantityValidator)
            ) { v -> ctrl.setQuantityShortPut(v) }

            addLabel {
                i18nText("smartEntryOptions.contractShortPut.label")
            }
            addLabel(sCc = "span, wrap") {
                textProperty().bind(state.map { it.shortPutContract }.distinctUntilChanged().toProperty())
                // The label itself is handed to watchShortPutLabel, which runs in the view's scope
                // alongside the text binding above.
                launch { watchShortPutLabel(this@addLabel) }
            }

            addLabel {
                i18nText("smartEntryOptions.priceShortPut.label")
            }
            addLabel(sCc = "span, wrap") { textProperty().bind(state.map { it.shortPutPrice }.distinctUntilChanged().toProperty()) }
            addOrderPreview(state.map { it.shortPutPreview })
            addOrderDisclaimer()

            addButton(sCc = "wrap") {
                i18nText("smartEntryOptions.placeShortPut.button")
                styleClass += "btn-primary"
                setOnAction { ctrl.placeShortPut() }
                disableProperty().bind(
                    state.map { it.shortPutDisabled }.distinctUntilChanged().toProperty()
                )
            }
        }

        // ── Short Call — Bearish ──────────────────────────────────────────────
        addMigPane("ins 0", "[][][grow]", sCc = "growx, wrap") {
            addLabel(sCc = "wrap") {
                i18nText("smartEntryOptions.shortCallBearish.heading")
            }

            addLabel {
                i18nText("smartEntryOptions.tpShortCall.label")
            }
            addBoundNullableLotField("tpShortCall", state.map { it.tpShortCall }, LotConverter.DOUBLE) { v ->
                ctrl.setTpShortCall(v)
            }

            addLabel {
                i18nText("smartEntryOptions.slHardShortCall.label")
            }
            addBoundNullableLotField("slHardShortCall", state.map { it.slHardShortCall }, LotConverter.DOUBLE) { v ->
                ctrl.setSlHardShortCall(v)
            }

            addLabel {
                i18nText("smartEntryOptions.timeExitShortCall.label")
            }
            // This mirrors the short put time-exit field and uses the same DurationConverter.
            addBoundNullableLotField("timeExitShortCall", state.map { it.timeExitShortCall }, DurationConverter) { v ->
                ctrl.setTimeExitShortCall(v)
            }

            addSeparator("growx, span, wrap")
            addLabel {
                i18nText("smartEntryOptions.targetPriceShortCall.label")
            }
            // As on the short put side, there is no wrap here, so target price and max deviation
            // share one row.
            addBoundNullableLotField("targetPriceShortCall", state.map { it.targetPriceShortCall }, LotConverter.DOUBLE,
                sCc = ""
            ) { v ->
                ctrl.setTargetPriceShortCall(v)
            }

            addLabel {
                i18nText("smartEntryOptions.maxDeviationShortCall.label")
            }
            addBoundNullableLotField("maxDeviationShortCall", state.map { it.maxDeviationShortCall }, LotConverter.DOUBLE) { v ->
                ctrl.setMaxDeviationShortCall(v)
            }

            addLabel {
                i18nText("smartEntryOptions.quantityShortCall.label")
            }
            addBoundNullableLotField("quantityShortCall", state.map { it.quantityShortCall }, LotConverter.INT,
                validators = listOf(quantityValidator)
            ) { v ->
                ctrl.setQuantityShortCall(v)
            }

            addLabel {
                i18nText("smartEntryOptions.contractShortCall.label")
            }
            addLabel(sCc = "span, wrap") {
                textProperty().bind(state.map { it.shortCallContract }.distinctUntilChanged().toProperty())
                // This is the short call counterpart of the short put label watcher and receives
                // this label.
                launch { watchShortCallLabel(this@addLabel) }
            }

            addLabel {
                i18nText("smartEntryOptions.priceShortCall.label")
            }
            addLabel(sCc = "span, wrap") { textProperty().bind(state.map { it.shortCallPrice }.distinctUntilChanged().toProperty()) }
            addOrderPreview(state.map { it.shortCallPreview })
            addOrderDisclaimer()

            // This is the last button in the grid. It has no wrap constraint, unlike the other
            // three place buttons.
            addButton {
                i18nText("smartEntryOptions.placeShortCall.button")
                styleClass += "btn-primary"
                setOnAction { ctrl.placeShortCall() }
                disableProperty().bind(
                    state.map { it.shortCallDisabled }.distinctUntilChanged().toProperty()
                )
            }
        }

        addSeparator("growx, span 2, wrap")

        // ── Description ─────────────────────────────────────────────────────
        val description = addLabel(sCc = "span 2, wrap") {
            styleClass += "description"
            val msg = state.map { it.message }.distinctUntilChanged().toProperty()
            // Passing both the message property and I18n.localeProperty as dependencies makes the
            // text re-render after a language switch, not only after a new message. A null message
            // shows an empty string.
            textProperty().bind(Bindings.createStringBinding({ msg.value?.render() ?: "" }, msg, I18n.localeProperty))
        }

        // ── Status ────────────────────────────────────────────────────────────
        addRegion("growy, pushy, wrap")
        addLabel(sCc = "span 2") {
            styleClass += "description"
            val st = state.map { it.status }.distinctUntilChanged().toProperty()
            // A null status is turned into an empty list before renderStatus runs. Like the
            // description, it is recomputed when the locale changes.
            textProperty().bind(Bindings.createStringBinding({ st.value.orEmpty().renderStatus() }, st, I18n.localeProperty))
        }

        // Both coroutines start only after every control exists, and both end when the scope is
        // cancelled.
        launch { runDescription(description) }
        launch { runStatus() }
    }

    // ── Generic helpers ───────────────────────────────────────────────────────

    // Reports the field's validity to the controller and forwards any converted value.
    private fun <T : Any> MigPane.addBoundLotField(
        name: String,
        flow: Flow<T>,
        converter: LotConverter<T>,
        sCc: String = "wrap",
        onUpdate: (T) -> Unit
    ) = addLotTextField(
        state = flow.distinctUntilChanged().map { LotTextFieldState(it) },
        onStateChange = { s ->
            ctrl.setFieldValidity(name, s.fieldErrors.isEmpty())
            s.convertedValue?.let { onUpdate(it) }
        },
        converter = converter,
        constraints = sCc
    )

    // Reports the field's validity to the controller; only valid input (which may be empty) is forwarded.
    private fun <T : Any> MigPane.addBoundNullableLotField(
        name: String,
        flow: Flow<T?>,
        converter: LotConverter<T>,
        sCc: String = "wrap",
        validators: List<LotValidator<T>> = emptyList(),
        onUpdate: (T?) -> Unit
    ) = addLotTextField(
        state = flow.distinctUntilChanged().map { LotTextFieldState(it) },
        onStateChange = { s ->
            ctrl.setFieldValidity(name, s.fieldErrors.isEmpty())
            if (s.fieldErrors.isEmpty()) onUpdate(s.convertedValue)
        },
        converter = converter,
        validators = validators,
        constraints = sCc
    )

    /**
     * The flow is turned into a property once and reused for the text binding. Visibility comes
     * from a separate mapping that is true only when the list has at least one part.
     */
    private fun MigPane.addOrderPreview(preview: Flow<List<SmartEntryOptionsViewState.PreviewPart>>) {
        val prev = preview.distinctUntilChanged().toProperty()
        add(object : Label() {}.apply {
            styleClass += "description"
            isWrapText = true
            maxWidth = Double.MAX_VALUE
            minHeight = Double.NEGATIVE_INFINITY   // min height follows the preferred (wrapped) height
            // The text re-renders on a new preview or a locale change. A null value renders as an
            // empty list.
            textProperty().bind(Bindings.createStringBinding({ prev.value.orEmpty().renderPreview() }, prev, I18n.localeProperty))
            visibleProperty().bind(preview.map { it.isNotEmpty() }.distinctUntilChanged().toProperty())
        }, "gap top 10, hidemode 3, span, growx, wrap")
    }

    /**
     * Cancelling the scope stops every coroutine launched by this view and cancels the Job the
     * controller was built with.
     */
    override fun dispose() = cancel()
}
