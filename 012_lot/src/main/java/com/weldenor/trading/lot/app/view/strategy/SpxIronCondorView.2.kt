/*
 * A JavaFX view for the SPX iron condor strategy that lays out a preconditions checklist, order
 * inputs, an order preview, trade buttons and status and statistics text. Each control reads the
 * controller's state flow: a field is mapped out, repeats are dropped with distinctUntilChanged,
 * and the result becomes a property the control binds to. User actions go the other way, as direct
 * calls to controller methods such as setContracts, startTrade or cancelTrade. Some updates are
 * done by coroutines started at the end of init rather than by bindings: per-step results, the
 * description's error style and its visibility. Those coroutines, and the controller's
 * precondition watch, run in this view's own scope, so dispose ends all of them.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotValidator
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.app.view.helper.warningPClass
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.toProperty

import java.util.Locale

import javafx.beans.binding.Bindings
import javafx.event.EventHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import javafx.scene.control.Label
import javafx.scene.layout.Region

import org.tbee.javafx.scene.layout.MigPane

/**
 * The CoroutineScope is delegated to delegateScope, so every launch in init runs under a
 * SupervisorJob on Dispatchers.Default with the catchWithLogging handler; one failing collector
 * does not cancel the others.
 */
class SpxIronCondorView : MigPane("fill", "[grow, fill]"), CoroutineScope, CloseableView {

    private val delegateScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging())
    override val coroutineContext get() = delegateScope.coroutineContext
    /**
     * The controller receives the Job of this view's scope; the !! holds because the SupervisorJob
     * is always part of that context.
     */
    private val ctrl = SpxIronCondorController(coroutineContext[Job]!!)
    private val state = ctrl.state
    /**
     * Used only by the place-order button to check that the selected desk has orders and is not
     * unhealthy.
     */
    private val deskProperty = ctrl.deskSelection.value.toProperty()


    /**
     * Cancelling the delegated scope stops every coroutine launched in init, including
     * ctrl.watchPreconditions.
     */
    override fun dispose() = cancel()

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        // These are assigned inside the content-pane builder block and read by the collectors at
        // the end of init; if they were read before being assigned, Kotlin would throw
        // UninitializedPropertyAccessException.
        lateinit var steps: List<Label>
        lateinit var reasons: List<Label>
        lateinit var description: Label


        // The pane gets a property that is true only while the market is non-null. Its layout has
        // two columns, which is why most rows use span 2.
        addStrategyContentPane(
            ctrl.market.map { it != null }.distinctUntilChanged().toProperty(),
            "[][]"
        ) {
            addLabel(constraints = "span 2, wrap") {
                i18nText("spxIronCondor.title.heading")
                styleClass.add("heading1")
            }
            addSeparator("growx, span 2, wrap")
            addLabel(constraints = "span 2, wrap") {
                i18nText("spxIronCondor.instrument.label")
            }
            addLabel(constraints = "span 2, growx, wmin 0, wrap") {
                i18nText("spxIronCondor.rules.label")
                styleClass.add("description")
                isWrapText = true
                minHeight = Region.USE_PREF_SIZE
            }
            addSeparator("growx, span 2, wrap")

            // Preconditions checklist: five steps, each with a status label and a
            // reason label underneath.
            val step1 = addLabel(constraints = "span 2, wrap") {
                // The step text shows the manual window twice: once in New York time and once in
                // the configured local timezone. Each range is printed as "start-end", and
                // PreConfiguration's timezone is read once, here, when the view is built.
                textProperty().bind(
                    strategyGetFormat(
                        "spxIronCondor.step1.label",
                        newYorkTimezone.toString(), "${ctrl.manualWindowNY.start}-${ctrl.manualWindowNY.endInclusive}",
                        PreConfiguration.state.value.timezone.toString(),
                        "${ctrl.manualWindowLocal.start}-${ctrl.manualWindowLocal.endInclusive}",
                    )
                )
                styleClass.add("checklist-item")
            }
            val reason1 = addStepReason()
            val step2 = addLabel(constraints = "span 2, wrap") {
                textProperty().bind(
                    strategyGetFormat(
                        "spxIronCondor.step2.label",
                        "%.2f".format(Locale.ROOT, 0.70),
                    )
                )
                styleClass.add("checklist-item")
            }
            val reason2 = addStepReason()
            val step3 = addLabel(constraints = "span 2, wrap") {
                textProperty().bind(
                    strategyGetFormat(
                        "spxIronCondor.step3.label",
                        "%.2f".format(Locale.ROOT, 0.30)
                    )
                )
                styleClass.add("checklist-item")
            }
            val reason3 = addStepReason()
            val step4 = addLabel(constraints = "span 2, wrap") {
                textProperty().bind(
                    strategyGetFormat(
                        "spxIronCondor.step4.label",
                        "%.1f".format(Locale.ROOT, -0.8),
                    )
                )
                styleClass.add("checklist-item")
            }
            val reason4 = addStepReason()
            val step5 = addLabel(constraints = "span 2, wrap") {
                i18nText("spxIronCondor.step5.label")
                styleClass.add("checklist-item")
            }
            val reason5 = addStepReason()
            // Order matters: these two lists are paired by index with ctrl.steps further down.
            steps = listOf(step1, step2, step3, step4, step5)
            reasons = listOf(reason1, reason2, reason3, reason4, reason5)

            // Re-check / skip
            addButton(constraints = "span 2, split 2") {
                i18nText("spxIronCondor.recheck.button")
                styleClass.add("btn-ghost")
                onAction = EventHandler { ctrl.recheckPreconditions() }
                // The recheck button is disabled whenever the state reports preconditionsDisabled.
                disableProperty().bind(
                    state.map { it.preconditionsDisabled() }.distinctUntilChanged().toProperty()
                )
            }
            addButton(constraints = "wrap") {
                i18nText("spxIronCondor.ignorePreconditions.button")
                styleClass.add("btn-ghost")
                onAction = EventHandler { ctrl.skipPreconditions() }
                // The skip button is shown only while the state's ignoreVisible is true; it stays
                // enabled whenever it is visible.
                visibleProperty().bind(
                    state.map { it.ignoreVisible() }.distinctUntilChanged().toProperty()
                )
            }
            addSeparator("growx, span 2, wrap")

            // Quantity, account, transmit, order preview and trade actions.
            addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
                addLabel { i18nText("spxIronCondor.quantity.label") }
                // The text field follows quantityValue from the state. Input that does not convert
                // leaves convertedValue null, so setContracts is not called.
                val quantityInput = state.map { it.quantityInput() }.distinctUntilChanged()
                addLotTextField(
                    state = quantityInput.map { it.quantityValue() },
                    onStateChange = { s -> (s.convertedValue as Int?)?.let { ctrl.setContracts(it) } },
                    converter = LotConverter.INT,
                    validators = listOf(LotValidator { if (it as Int in 1..1000) null else strategyString("spxIronCondor.quantity.invalid") }),
                    constraints = "wrap"
                )

                // With skip 1 the checkbox sits in the second column under the field, and hidemode
                // 3 makes it take no space while hidden.
                addCheckBox(constraints = "skip 1, hidemode 3, wrap") {
                    i18nText("spxIronCondor.manualRelease.check")
                    visibleProperty().bind(
                        state.map { it.manualReleaseVisible() }.distinctUntilChanged().toProperty()
                    )
                    // The bidirectional binding reads the checked state from the controller's
                    // state. The lambda given to toProperty passes user changes to
                    // ctrl.setManualRelease.
                    selectedProperty().bindBidirectional(
                        state.map { it.manualReleaseSelected() }.distinctUntilChanged()
                            .toProperty { ctrl.setManualRelease(it) }
                    )
                }

                addLabel { i18nText("spxIronCondor.account.label") }
                // The same deskSelection also drives deskProperty and the schedule button's
                // enabled state.
                addDeskAccountComboBox(ctrl.deskSelection, "wrap") {
                    promptTextProperty().bind(strategyText("spxIronCondor.accountSelect.prompt"))
                }
                addCheckBox(constraints = "skip 1, wrap") {
                    i18nText("spxIronCondor.transmit.check")
                    selectedProperty().bindBidirectional(
                        state.map { it.transmit }.distinctUntilChanged()
                            .toProperty { ctrl.setTransmit(it) }
                    )
                    disableProperty().bind(
                        state.map { it.transmitDisabled() }.distinctUntilChanged().toProperty()
                    )
                }

                addLabel(constraints = "gap top 10, hidemode 3, span 2, growx, wmin 0, wrap") {
                    styleClass.add("description")
                    isWrapText = true
                    minHeight = Region.USE_PREF_SIZE
                    // The preview text is rebuilt when either the preview or I18n's locale
                    // changes; orEmpty turns a null value into an empty one before rendering.
                    val previewProperty =
                        state.map { it.orderPreview }.distinctUntilChanged()
                            .toProperty()
                    textProperty().bind(Bindings.createStringBinding(
                        { previewProperty.value.orEmpty().renderPreview() }, previewProperty, I18n.localeProperty
                    ))
                    visibleProperty().bind(
                        state.map { it.orderPreview.isNotEmpty() }.distinctUntilChanged()
                            .toProperty()
                    )
                }

                addOrderDisclaimer()

                // Trade action buttons; each one's visibility follows the current state.
                addButton(constraints = "gap top 10, hidemode 3, span 2, split 4") {
                    i18nText("spxIronCondor.placeOrder.button")
                    styleClass.add("btn-primary")
                    onAction = EventHandler { ctrl.startTrade(false) }
                    val canPlaceProp = state.map { it.canPlace() }.distinctUntilChanged()
                        .toProperty()
                    // The button is disabled unless canPlace is exactly true, the desk has
                    // non-null orders and the desk's healthy flag is not false. A null healthy
                    // flag therefore does not disable it, while a null canPlace does.
                    disableProperty().bind(Bindings.createBooleanBinding(
                        { canPlaceProp.value != true || deskProperty.value?.orders == null || deskProperty.value?.healthy == false }, canPlaceProp, deskProperty
                    ))
                    visibleProperty().bind(
                        state.map { it.placeOrderVisible() }.distinctUntilChanged().toProperty()
                    )
                }
                addButton(constraints = "gap top 10, hidemode 3") {
                    i18nText("spxIronCondor.scheduleTrade.button")
                    styleClass.add("btn-ghost")
                    // Scheduling calls the same startTrade with true. Unlike placing, it is
                    // disabled only when no account is chosen.
                    onAction = EventHandler { ctrl.startTrade(true) }
                    visibleProperty().bind(
                        state.map { it.scheduledVisible() }.distinctUntilChanged().toProperty()
                    )
                    disableProperty().bind(
                        ctrl.deskSelection.chosen.map { it == null }.distinctUntilChanged().toProperty()
                    )
                }
                addButton(constraints = "gap top 10, hidemode 3") {
                    i18nText("spxIronCondor.resume.button")
                    styleClass.add("btn-ghost")
                    onAction = EventHandler { ctrl.resumeMonitoring() }
                    visibleProperty().bind(
                        state.map { it.resumeVisible() }.distinctUntilChanged().toProperty()
                    )
                }
                addButton(constraints = "gap top 10, hidemode 3, wrap") {
                    i18nText("spxIronCondor.cancelTrade.button")
                    styleClass.add("btn-ghost")
                    onAction = EventHandler { ctrl.cancelTrade() }
                    visibleProperty().bind(
                        state.map { it.cancelVisible() }.distinctUntilChanged().toProperty()
                    )
                }

                addLabel(constraints = "hidemode 3, span 2, growx, wmin 0, wrap") {
                    styleClass.add("description")
                    isWrapText = true
                    minHeight = Region.USE_PREF_SIZE
                    // This label always carries the warning style; its visibility depends on
                    // whether a position exists.
                    pseudoClassStateChanged(warningPClass, true)
                    val positionProperty =
                        state.map { it.position() }.distinctUntilChanged().toProperty()
                    // With no position the text is empty; otherwise it shows the position's date,
                    // fill credit and stop level, e.g. 1.5 and 3 render as "1.50" and "3.00". A
                    // null from strategyFormat also becomes empty.
                    textProperty().bind(Bindings.createStringBinding({
                        val position = positionProperty.value
                        if (position == null) ""
                        else strategyFormat(
                            "spxIronCondor.resume.label",
                            position.date, "%.2f".format(Locale.ROOT, position.fillCredit),
                            "%.2f".format(Locale.ROOT, position.stopLevel),
                        ) ?: ""
                    }, positionProperty, I18n.localeProperty))
                    visibleProperty().bind(
                        state.map { it.position() != null }.distinctUntilChanged().toProperty()
                    )
                }
                addProgressIndicator("hidemode 3, h 24lp, span 2, wrap") {
                    visibleProperty().bind(
                        state.map { it.progressVisible() }.distinctUntilChanged().toProperty()
                    )
                }
            }

            addSeparator("growx, span 2, wrap")
            // The description's warning style and visibility are set by collectors at the end of
            // init, not by bindings here.
            description = addLabel(constraints = "span 2, growx, wmin 0, wrap") {
                styleClass.add("description")
                isWrapText = true
                minHeight = Region.USE_PREF_SIZE
                val messageProperty = state.map { it.message() }.distinctUntilChanged().toProperty()
                textProperty().bind(Bindings.createStringBinding({
                    messageProperty.value?.render() ?: ""
                }, messageProperty, I18n.localeProperty))
            }
            addLabel(constraints = "span 2, growx, wmin 0, wrap") {
                styleClass.add("description")
                isWrapText = true
                minHeight = Region.USE_PREF_SIZE
                val statsProperty = state.map { it.stats() }.distinctUntilChanged().toProperty()
                textProperty().bind(Bindings.createStringBinding(
                    { statsProperty.value.renderStats() }, statsProperty, I18n.localeProperty
                ))
            }
            // The alarms label derives its own stats property. It is visible only when stats exist
            // and the alarm list is non-empty; null stats render as empty text.
            addLabel(constraints = "hidemode 3, span 2, growx, wmin 0, wrap") {
                styleClass.add("description")
                isWrapText = true
                minHeight = Region.USE_PREF_SIZE
                pseudoClassStateChanged(warningPClass, true)
                val statsProperty = state.map { it.stats() }.distinctUntilChanged().toProperty()
                textProperty().bind(Bindings.createStringBinding({
                    statsProperty.value?.renderAlarms() ?: ""
                }, statsProperty, I18n.localeProperty))
                visibleProperty().bind(
                    state.map { it.stats()?.alarms?.isNotEmpty() == true }.distinctUntilChanged().toProperty()
                )
            }
        }

        // The open-trades section is added below the content pane, outside the market-gated area.
        addOpenTradesSection("spx_iron_condor", "grow, push, hidemode 3, wrap", true)

        // Start the background collectors.
        ctrl.steps.zip(steps.zip(reasons)).forEach { (step, labels) ->
            val (label, reason) = labels
            launch {
                state.map { it.stepResult(step) }.distinctUntilChanged().collect { result ->
                    withContext(Dispatchers.JavaFx) {
                        // Only an explicit failure sets the warning style; a null result clears
                        // both the warning and the reason text.
                        label.pseudoClassStateChanged(warningPClass, result?.passed == false)
                        reason.text = result?.reason?.render() ?: ""
                    }
                }
            }
        }
        launch {
            // The error flag turns the description's warning style on and off.
            state.map { it.error }.distinctUntilChanged().collect { error ->
                withContext(Dispatchers.JavaFx) {
                    description.pseudoClassStateChanged(warningPClass, error)
                }
            }
        }
        launch {
            // The description is shown only while the state has a message.
            state.map { it.message() != null }.distinctUntilChanged().collect { visible ->
                withContext(Dispatchers.JavaFx) {
                    description.isVisible = visible
                }
            }
        }
        // The precondition watch runs in this view's scope, so dispose stops it together with the
        // collectors.
        launch {
            ctrl.watchPreconditions()
        }
    }
}
