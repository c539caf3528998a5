/*
 * Builds a JavaFX strategy panel with a precondition checklist, inputs for quantity, account and
 * transmit, buttons to place, schedule or cancel a trade, a status line and an open-trades
 * section. Every widget is driven by the controller's `state` flow, which is turned into JavaFX
 * properties through `map`, `distinctUntilChanged` and `toProperty`. User actions go back as
 * controller calls such as `setQuantity`, `setTransmit`, `startTrade` and `cancelTrade`. The view
 * owns a coroutine scope whose Job is handed to the controller, and `dispose` cancels that scope.
 * Collectors launched at the end of `init` push checklist and status styling onto the FX thread
 * through `runJavaFx`.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.javafx.component.LotValidator
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPutIWMStrategy
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.toProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import javafx.beans.binding.Bindings
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import org.tbee.javafx.scene.layout.MigPane

/**
 * The pane has one growing column. The view is its own `CoroutineScope`, so the `launch` calls in
 * `init` run on `Dispatchers.Default`. Under the `SupervisorJob`, one failing collector does not
 * cancel its siblings.
 */
class ZeroDTEOpeningPutIWMView : MigPane("fill", "[grow, fill]"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
    CloseableView {
    /**
     * The `!!` cannot fail here, because the delegated scope was built with a `SupervisorJob`.
     */
    private val ctrl: ZeroDTEOpeningPutIWMController = ZeroDTEOpeningPutIWMController(coroutineContext[Job]!!)

    /**
     * Holds the selected desk as a JavaFX property, so the place-order button can check its
     * `orders` and `healthy` fields in a plain binding.
     */
    private val deskProperty = ctrl.deskSelection.value.toProperty()
    private val state = ctrl.state

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        // These are declared outside the builder lambdas so the collectors launched at the end of
        // `init` can reach the labels.
        lateinit var checkStep1: Label
        lateinit var checkStep2: Label
        lateinit var checkStep3: Label
        lateinit var checkStep4: Label
        lateinit var statusLabel: Label

        // The content is shown only while `ctrl.market` emits a non-null value. `[][]` gives two
        // columns, which is why most rows use `span 2`.
        addStrategyContentPane(ctrl.market.map { it != null }.distinctUntilChanged().toProperty(), "[][]") {
            addLabel(constraints = "span 2, wrap") {
                i18nText("zeroDteOpeningPutIwm.title.heading")
                styleClass.add("heading1")
            }
            addSeparator("growx, span 2, wrap")
            addLabel(constraints = "wrap") {
                i18nText("zeroDteOpeningPutIwm.instrument.label")
            }
            addSeparator("growx, span 2, wrap")

            // --- Preconditions checklist ---
            checkStep1 = addLabel(constraints = "span 2, wrap") {
                // Fills the step text with the New York timezone and window, then the configured
                // local timezone and window, each window written as `start-endInclusive`.
                textProperty().bind(
                    strategyGetFormat(
                        "zeroDteOpeningPutIwm.step1.label",
                        newYorkTimezone.toString(),
                        "${ctrl.validTimeNY.start}-${ctrl.validTimeNY.endInclusive}",
                        PreConfiguration.state.value.timezone.toString(),
                        "${ctrl.validTimeLocal.start}-${ctrl.validTimeLocal.endInclusive}"
                    )
                )
                styleClass.add("checklist-item")
            }
            checkStep2 = addLabel(constraints = "span 2, wrap") {
                textProperty().bind(
                    strategyGetFormat(
                        "zeroDteOpeningPutIwm.step2.label",
                        "%.1f".format(ctrl.maxGapUpPct)
                    )
                )
                styleClass.add("checklist-item")
            }
            checkStep3 = addLabel(constraints = "span 2, wrap") {
                textProperty().bind(
                    strategyGetFormat(
                        "zeroDteOpeningPutIwm.step3.label",
                        "%.1f".format(ctrl.maxRoc3Pct)
                    )
                )
                styleClass.add("checklist-item")
            }
            checkStep4 = addLabel(constraints = "span 2, wrap") {
                i18nText("zeroDteOpeningPutIwm.stepFindOptions.label")
                styleClass.add("checklist-item")
            }
            addButton(constraints = "span 2, split 2") {
                i18nText("zeroDteOpeningPutIwm.recheck.button")
                styleClass.add("btn-ghost")
                setOnAction { ctrl.recheckPreconditions() }
                // Recheck is clickable only in FAILED. In every other state the button stays
                // disabled.
                disableProperty().bind(state.map {
                    it.state != ZeroDTEOpeningPutIWMState.State.FAILED
                }.distinctUntilChanged().toProperty())
            }
            addButton(constraints = "wrap") {
                i18nText("zeroDteOpeningPutIwm.ignorePreconditions.button")
                styleClass.add("btn-ghost")
                setOnAction { ctrl.skipPreconditions() }
                // Visible only in FAILED, matching when the recheck button is enabled, so after a
                // failure the user can either recheck or skip the checks.
                visibleProperty().bind(state.map { it.state == ZeroDTEOpeningPutIWMState.State.FAILED }
                    .distinctUntilChanged().toProperty())
            }
            addSeparator("growx, span 2, wrap")

            addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
                addLabel {
                    i18nText("zeroDteOpeningPutIwm.quantity.label")
                }
                // The licence limit is read through `.value` each time the validator runs, so a
                // change in the limit affects the next validation.
                val argonOpeningPutIWMMaxQuantity =
                    LicenseManager.argonOpeningPutIWMMaxQuantityState(this@ZeroDTEOpeningPutIWMView)
                // State feeds the field, and edits reach `setQuantity` only when conversion
                // produced a non-null Int. Empty or unparsable text leaves the controller value
                // unchanged. The validator returns a rendered violation message, or null when the
                // quantity is within the limit.
                addLotTextField(
                    state.map { it.quantity }.distinctUntilChanged().map { LotTextFieldState(convertedValue = it) },
                    { s -> s.convertedValue?.let { ctrl.setQuantity(it) } },
                    LotConverter.INT,
                    listOf(LotValidator<Int> {
                        ZeroDTEOpeningPutIWMStrategy.quantityLimitViolation(it, argonOpeningPutIWMMaxQuantity.value)
                            ?.render()
                    }),
                    constraints = "wrap"
                )

                addLabel {
                    i18nText("zeroDteOpeningPutIwm.account.label")
                }
                addDeskAccountComboBox(this@ZeroDTEOpeningPutIWMView, ctrl.deskSelection, "wrap") {
                    promptTextProperty().bind(strategyText("zeroDteOpeningPutIwm.accountSelect.prompt"))
                }
                addCheckBox(constraints = "wrap") {
                    i18nText("zeroDteOpeningPutIwm.transmit.check")
                    // The binding is bidirectional. State updates set the checkbox, and user
                    // toggles are sent to `setTransmit`.
                    selectedProperty().bindBidirectional(state.map { it.transmit }.distinctUntilChanged()
                        .toProperty { ctrl.setTransmit(it) })
                    // The flag is locked while an order is being entered, cancelled or monitored.
                    disableProperty().bind(state.map { it.state in setOf(
                                                    ZeroDTEOpeningPutIWMState.State.CANCELLING,
                                                    ZeroDTEOpeningPutIWMState.State.ENTERING_ORDER,
                                                    ZeroDTEOpeningPutIWMState.State.MONITORING_SCHEDULE,
                                                    ZeroDTEOpeningPutIWMState.State.MONITORING_TRADE) }
                        .distinctUntilChanged().toProperty())
                }
                addLabel(constraints = "gap top 10, hidemode 3, span 2, growx, wmin 0, wrap") {
                    styleClass.add("description")
                    isWrapText = true
                    minHeight = Double.NEGATIVE_INFINITY

                    // Rebuilt on a preview change or a locale change. A null preview is passed on
                    // as empty. With `hidemode 3` the label takes no space outside ENTERING_ORDER.
                    val trades = state.map { it.orderPreview }.distinctUntilChanged().toProperty()
                    textProperty().bind(Bindings.createStringBinding({
                        renderPreview(trades.value.orEmpty())
                    }, trades, I18n.localeProperty))

                    visibleProperty().bind(state.map { it.state == ZeroDTEOpeningPutIWMState.State.ENTERING_ORDER }
                        .distinctUntilChanged().toProperty())
                }
                addOrderDisclaimer()
                addButton(constraints = "gap top 10, hidemode 3, span 2, split 3") {
                    i18nText("zeroDteOpeningPutIwm.placeOrder.button")
                    styleClass.add("btn-primary")
                    setOnAction { ctrl.startTrade(false) }
                    // `== true` treats a property that has not received a value yet as "cannot
                    // place". The button is enabled only in IDLE with a desk that is non-null, has
                    // non-null `orders` and is healthy.
                    val canPlaceNow = state.map { it.state == ZeroDTEOpeningPutIWMState.State.IDLE }
                        .distinctUntilChanged().toProperty()
                    disableProperty().bind(Bindings.createBooleanBinding({
                        !(canPlaceNow.value == true &&
                                deskProperty.value.let { it != null && it.orders != null && it.healthy })
                    }, canPlaceNow, deskProperty))
                    visibleProperty().bind(state.map { it.canStartTrade }.distinctUntilChanged().toProperty())
                }
                addButton(constraints = "gap top 10, hidemode 3, span 2, split 2") {
                    i18nText("zeroDteOpeningPutIwm.scheduleTrade.button")
                    styleClass.add("btn-ghost")
                    setOnAction { ctrl.startTrade(true) }
                    visibleProperty().bind(state.map { it.canStartSchedule }.distinctUntilChanged().toProperty())
                    // Disabled when no desk is chosen or the state is anything but IDLE. Unlike
                    // place-order, this check reads `deskSelection.chosen` and does not look at
                    // desk health.
                    disableProperty().bind(combine(ctrl.deskSelection.chosen,
                        state.map {
                            it.state != ZeroDTEOpeningPutIWMState.State.IDLE
                        }) { desk, notReady ->
                        desk == null || notReady != false
                    }.distinctUntilChanged().toProperty())
                }
                addButton(constraints = "gap top 10, hidemode 3, span 2, split 3") {
                    i18nText("zeroDteOpeningPutIwm.cancelTrade.button")
                    styleClass.add("btn-ghost")
                    setOnAction { ctrl.cancelTrade() }
                    // `&&` binds tighter than `||`. So MONITORING_SCHEDULE always shows Cancel,
                    // while MONITORING_TRADE and FILLED show it only when `closed` is false.
                    visibleProperty().bind(state.map {
                        it.state == ZeroDTEOpeningPutIWMState.State.MONITORING_SCHEDULE
                                || it.state in setOf(
                            ZeroDTEOpeningPutIWMState.State.MONITORING_TRADE,
                            ZeroDTEOpeningPutIWMState.State.FILLED
                        ) && !it.closed
                    }.distinctUntilChanged().toProperty())
                }
                // The spinner is shown only in the two transitional states, CANCELLING and
                // ENTERING_ORDER.
                addProgressIndicator("hidemode 3, h 24lp, wrap") {
                    visibleProperty().bind(state.map { it.state in setOf(
                                                    ZeroDTEOpeningPutIWMState.State.CANCELLING,
                                                    ZeroDTEOpeningPutIWMState.State.ENTERING_ORDER) }
                        .distinctUntilChanged().toProperty())
                }
            }

            // --- Status ---
            addSeparator("growx, span 2, wrap")
            statusLabel = addLabel(constraints = "span 2, wrap") {
                styleClass.add("description")
                // The text is re-rendered when the message or the locale changes. A null message
                // gives empty text.
                val strategyStateProp =
                    state.map { it.statusMessage }.distinctUntilChanged().toProperty()
                textProperty().bind(Bindings.createStringBinding({
                    strategyStateProp.value?.render() ?: ""
                }, strategyStateProp, I18n.localeProperty))
            }
        }

        // Added below the strategy content pane, and with `hidemode 3` it collapses when hidden.
        addOpenTradesSection("opening_put_iwm", "grow, push, hidemode 3, wrap")

        // Each checklist label has its own collector over the same `state`. These collectors run
        // on the Default dispatcher, so every style change is sent to the FX thread through
        // `runJavaFx`.
        launch {
            state.collect { s ->
                runJavaFx { checkStep1.setChecklistState(s.checkStep1) }
            }
        }

        launch {
            state.collect { s ->
                runJavaFx { checkStep2.setChecklistState(s.checkStep2) }
            }
        }

        launch {
            state.collect { s ->
                runJavaFx { checkStep3.setChecklistState(s.checkStep3) }
            }
        }

        launch {
            state.collect { s ->
                runJavaFx { checkStep4.setChecklistState(s.checkStep4) }
            }
        }

        launch {
            state.collect { s ->
                runJavaFx {
                    // All state classes are cleared first so at most one remains after a
                    // transition. For example, going from FILLED to CANCELLING swaps
                    // "state-filled" for "state-cancelled".
                    statusLabel.styleClass.removeAll(
                        "state-submitted", "state-acknowledged",
                        "state-filled", "state-cancelled", "state-error"
                    )
                    // States not listed, such as IDLE, add an empty name, so no state style
                    // applies.
                    statusLabel.styleClass.add(
                        when (s.state) {
                            ZeroDTEOpeningPutIWMState.State.FAILED -> "state-error"
                            ZeroDTEOpeningPutIWMState.State.ENTERING_ORDER -> "state-submitted"
                            ZeroDTEOpeningPutIWMState.State.MONITORING_SCHEDULE -> "state-acknowledged"
                            ZeroDTEOpeningPutIWMState.State.MONITORING_TRADE -> "state-acknowledged"
                            ZeroDTEOpeningPutIWMState.State.FILLED -> "state-filled"
                            ZeroDTEOpeningPutIWMState.State.CANCELLING -> "state-cancelled"
                            else -> ""
                        }
                    )
                }
            }
        }

        launch {
            state.collect { s ->
                runJavaFx {
                    // A null message sets the tooltip to null, which removes any earlier tooltip.
                    statusLabel.tooltip = s.statusMessage?.render()?.let { Tooltip(it) }
                }
            }
        }

        // Runs the checklist once as the view opens. It is launched in the view scope, so
        // disposing the view cancels it if it is still running.
        launch {
            ctrl.recheckPreconditions()
        }
    }

    /**
     * Cancelling the scope stops every collector and pending launch started in `init`. The
     * controller was constructed with this same Job.
     */
    override fun dispose() {
        cancel()
    }
}

// Marks a checklist label as passed or failed; no mark while the check has not run.
private fun Label.setChecklistState(check: Boolean?) {
    // Both marks are removed before one is added, so a label going from pass to fail carries only
    // "checklist-fail". A null check leaves the label unmarked.
    styleClass.remove("checklist-pass")
    styleClass.remove("checklist-fail")
    when (check) {
        true -> styleClass.add("checklist-pass")
        false -> styleClass.add("checklist-fail")
        null -> {}
    }
}
