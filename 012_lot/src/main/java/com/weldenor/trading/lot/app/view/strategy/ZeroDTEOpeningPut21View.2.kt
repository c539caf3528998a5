/*
 * Builds the detail form for the zero-DTE opening put strategy: a precondition checklist,
 * quantity, account and transmit inputs, an order preview, place, schedule and cancel buttons, and
 * a message line. Every control reads its own field from the controller's state flow, passed
 * through distinctUntilChanged and turned into a JavaFX property, and user actions go back only
 * through controller methods. The view is its own coroutine scope, and its Job is handed to the
 * controller. The watcher coroutines launched at the end of init need the labels that the builder
 * block assigns first, and dispose cancels the whole scope.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Desk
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
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPut21Strategy
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.FlowObjectProperty
import com.weldenor.trading.lot.util.coroutine.toProperty

import java.util.concurrent.Callable

import javafx.beans.binding.Bindings
import javafx.event.EventHandler
import javafx.scene.control.Label

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import org.tbee.javafx.scene.layout.MigPane

/**
 * The SupervisorJob lets one failing child coroutine end without cancelling its siblings or the
 * scope, and the work runs on Dispatchers.Default instead of the FX thread.
 */
class ZeroDTEOpeningPut21View : MigPane("fill", "[grow, fill]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {

    /**
     * The lookup cannot be null because the delegated scope was built with a SupervisorJob, so the
     * controller gets that same Job, which dispose later cancels.
     */
    internal val ctrl = ZeroDTEOpeningPut21Controller(this.coroutineContext[Job]!!)
    internal val state = ctrl.state
    /**
     * The current desk selection is kept as a property so the place button's binding can check the
     * desk's orders and health.
     */
    private val deskProperty: FlowObjectProperty<Desk?> = ctrl.deskSelection.value.toProperty()

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        // These labels are assigned inside the builder block and read by the launches at the end
        // of init, and reading one before it is assigned throws.
        lateinit var step1Label: Label
        lateinit var step2Label: Label
        lateinit var step3Label: Label
        lateinit var descriptionLabel: Label
        // The flag changes only when the market switches between absent and present, not on every
        // market update.
        addStrategyContentPane(ctrl.market.map { it != null }.distinctUntilChanged().toProperty()) {
            addLabel(constraints = "span 2, wrap") {
                i18nText("zeroDteOpeningPut21.title.heading")
                styleClass += "heading1"
            }

            addSeparator("growx, span 2, wrap")

            addLabel(constraints = "wrap") { i18nText("zeroDteOpeningPut21.instrument.label") }

            addSeparator("growx, span 2, wrap")

            step1Label = addLabel(constraints = "span 2, wrap") {
                // The PreConfiguration timezone is read once here, so the local-zone part of the
                // text keeps the zone that was set when the view was built.
                textProperty().bind(strategyGetFormat(
                    "zeroDteOpeningPut21.step1.label",
                    newYorkTimezone.toString(),
                    "${ctrl.validTimeNY.start}-${ctrl.validTimeNY.endInclusive}",
                    PreConfiguration.state.value.timezone.toString(),
                    "${ctrl.validTimeLocal.start}-${ctrl.validTimeLocal.endInclusive}"
                ))
                styleClass += "checklist-item"
            }

            step2Label = addLabel(constraints = "span 2, wrap") {
                i18nText("zeroDteOpeningPut21.stepMarketCondition.label")
                styleClass += "checklist-item"
            }

            step3Label = addLabel(constraints = "span 2, wrap") {
                i18nText("zeroDteOpeningPut21.stepFindOption.label")
                styleClass += "checklist-item"
            }

            addButton(constraints = "span 2, split 2") {
                i18nText("zeroDteOpeningPut21.recheck.button")
                styleClass += "btn-ghost"
                onAction = EventHandler {
                    ctrl.recheckPreconditions()
                }
                disableProperty().bind(
                    state.map { it.showRecheck }.distinctUntilChanged().toProperty()
                )
            }

            addButton(constraints = "wrap") {
                i18nText("zeroDteOpeningPut21.ignorePreconditions.button")
                styleClass += "btn-ghost"
                onAction = EventHandler {
                    ctrl.skipPreconditions()
                }
                // The button is shown only when the state offers skipping the preconditions.
                visibleProperty().bind(
                    state.map { it.ignorePreconditionAvailable }.distinctUntilChanged().toProperty()
                )
            }

            addSeparator("growx, span 2, wrap")

            addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
                // Quantity
                addLabel { i18nText("zeroDteOpeningPut21.quantity.label") }
                // The limit state is scoped to this view, and the validator below reads its
                // current value on each check, so a changed limit applies from the next validation
                // on.
                val argonOpeningPutMaxQuantityState = LicenseManager.argonOpeningPutMaxQuantityState(this@ZeroDTEOpeningPut21View)
                // The callback calls setQuantity only when the text converted to an int, so text
                // that does not parse never reaches the controller.
                addLotTextField(
                    state.map { it.quantity }.distinctUntilChanged().map { LotTextFieldState(convertedValue = it) },
                    { s -> s.convertedValue?.let { ctrl.setQuantity(it) } },
                    LotConverter.INT,
                    listOf(
                        LotValidator { value ->
                            ZeroDTEOpeningPut21Strategy.quantityLimitViolation(value, argonOpeningPutMaxQuantityState.value)?.render()
                        }
                    ),
                    constraints = "wrap"
                )

                // Account
                addLabel { i18nText("zeroDteOpeningPut21.account.label") }
                addDeskAccountComboBox(this@ZeroDTEOpeningPut21View, ctrl.deskSelection, "wrap") {
                    promptTextProperty().bind(strategyText("zeroDteOpeningPut21.accountSelect.prompt"))
                }

                // Transmit
                addCheckBox(constraints = "wrap") {
                    i18nText("zeroDteOpeningPut21.transmit.check")
                    // The binding runs both ways: a click calls ctrl.setTransmit, and the new
                    // state flows back into the box, where distinctUntilChanged stops an unchanged
                    // value from being pushed again.
                    selectedProperty().bindBidirectional(
                        state.map { it.transmit }.distinctUntilChanged().toProperty { ctrl.setTransmit(it) }
                    )
                    disableProperty().bind(
                        state.map { it.showTransmit }.distinctUntilChanged().toProperty()
                    )
                }

                // Preview
                addLabel(constraints = "gap top 10, hidemode 3, span 2, growx, wmin 0, wrap") {
                    styleClass += "description"
                    isWrapText = true
                    // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the wrapped text takes its
                    // full preferred height and is not clipped.
                    minHeight = Double.NEGATIVE_INFINITY
                    val preview = state.map { it.preview }.distinctUntilChanged().toProperty()
                    // The binding depends on both the preview and the locale, so a language change
                    // re-renders the preview, and a null preview is rendered from an empty string.
                    textProperty().bind(Bindings.createStringBinding(Callable {
                        preview.value.orEmpty().renderPreview()
                    }, preview, I18n.localeProperty))
                    visibleProperty().bind(
                        state.map { it.showPreview }.distinctUntilChanged().toProperty()
                    )
                }
                addOrderDisclaimer()

                // Place + schedule + cancel
                addButton(constraints = "gap top 10, hidemode 3, span 2, split 3") {
                    i18nText("zeroDteOpeningPut21.placeOrder.button")
                    styleClass += "btn-primary"
                    onAction = EventHandler {
                        ctrl.startTrade(false)
                    }
                    val canPlaceProp = state.map { it.canPlace }.distinctUntilChanged().toProperty()
                    // The button is enabled only when canPlace is true and the chosen desk exists,
                    // has non-null orders and is healthy. For example, with canPlace true and a
                    // healthy desk whose orders are null, the button stays disabled. Comparing
                    // with true also covers a null canPlace value.
                    disableProperty().bind(Bindings.createBooleanBinding(Callable {
                        if (canPlaceProp.value == true) {
                            // if enabled, then check orders and healthy
                            val value = deskProperty.value
                            value == null || value.orders == null || !value.healthy
                        } else {
                            // always disable otherwise
                            true
                        }
                    }, canPlaceProp, deskProperty))
                    visibleProperty().bind(
                        state.map { it.showPlace }.distinctUntilChanged().toProperty()
                    )
                }

                // Passing true to startTrade schedules the trade, while the place button passes
                // false.
                addButton(constraints = "gap top 10, hidemode 3, span 2, split 2") {
                    i18nText("zeroDteOpeningPut21.scheduleTrade.button")
                    styleClass += "btn-ghost"
                    onAction = EventHandler {
                        ctrl.startTrade(true)
                    }
                    visibleProperty().bind(
                        state.map { it.showSchedule }.distinctUntilChanged().toProperty()
                    )
                    // Scheduling is disabled when the state asks for it or no account is chosen.
                    // combine emits only after both flows have produced a value.
                    disableProperty().bind(combine(
                        ctrl.deskSelection.chosen,
                        state.map { it.showScheduleDisabled }
                    ) { chosen, showScheduleDisabled ->
                        showScheduleDisabled || chosen == null
                    }.distinctUntilChanged().toProperty())
                }

                // The cancel button shares the row split with the place button and, with hidemode
                // 3, takes no space while hidden.
                addButton(constraints = "gap top 10, hidemode 3, span 2, split 3") {
                    i18nText("zeroDteOpeningPut21.cancelTrade.button")
                    styleClass += "btn-ghost"
                    onAction = EventHandler {
                        ctrl.cancelTrade()
                    }
                    visibleProperty().bind(
                        state.map { it.showCancel }.distinctUntilChanged().toProperty()
                    )
                }

                // The indicator is shown while the state reports work in progress and, with
                // hidemode 3, takes no space when hidden.
                addProgressIndicator("hidemode 3, h 24lp, wrap") {
                    visibleProperty().bind(
                        state.map { it.showWorking }.distinctUntilChanged().toProperty()
                    )
                }
            }

            addSeparator("growx, span 2, wrap")

            // The message is rendered again when it or the locale changes, and a null message
            // shows as an empty line.
            descriptionLabel = addLabel(constraints = "span 2, wrap") {
                styleClass += "description"
                val message = state.map { it.message }.distinctUntilChanged().toProperty()
                textProperty().bind(Bindings.createStringBinding(Callable {
                    message.value?.render() ?: ""
                }, message, I18n.localeProperty))
            }
        }

        // The open trades section is added below the strategy pane and keyed by the opening put
        // 2:1 identifier.
        addOpenTradesSection("opening_put_2_1", "grow, push, hidemode 3, wrap")

        // Each watcher runs as a separate child of the view's SupervisorJob until dispose cancels
        // the scope, so one failing does not stop the others.
        launch { watchStep1(step1Label) }

        launch { watchStep2(step2Label) }

        launch { watchStep3(step3Label) }

        launch { watchDescription(descriptionLabel) }

        // This and the next launch run alongside the watchers in the same scope, so dispose stops
        // them too.
        launch { refreshDescription(descriptionLabel) }

        launch { refreshChecklist() }
    }

    /**
     * Cancelling the scope cancels its SupervisorJob, which ends every coroutine launched here.
     * That Job is the one the controller was given.
     */
    override fun dispose() {
        cancel()
    }
}
