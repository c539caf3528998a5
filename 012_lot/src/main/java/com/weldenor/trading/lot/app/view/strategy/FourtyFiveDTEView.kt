/*
 * Builds the JavaFX screen for the 45 DTE strategy: a checklist of timing and market steps,
 * recheck and skip buttons, quantity, account and transmit inputs, an order preview, trade
 * buttons, a message label and an open-trades section. The view is its own coroutine scope, and it
 * hands that scope's Job to a FourtyFiveDTEController, which owns all the logic. Controls read the
 * controller's `state` flow: each one maps a single field, drops repeats with distinctUntilChanged
 * and binds to the resulting property. User actions go back to the controller through its methods
 * or by setting `quantity` and `transmit`. Once the layout is built, separate coroutines bind the
 * step labels and the description, and `dispose` cancels all of them.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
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
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.FlowObjectProperty
import com.weldenor.trading.lot.util.coroutine.toProperty
import java.util.concurrent.Callable
import javafx.beans.binding.Bindings
import javafx.scene.control.Label
import javafx.scene.layout.Region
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
 * The SupervisorJob keeps a failure in one launched binding from cancelling the others. Every
 * coroutine started here, and the controller's Job, share this one lifetime.
 */
class FourtyFiveDTEView : MigPane("fill", "[grow, fill]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {
    internal val ctrl: FourtyFiveDTEController
    internal val state: MutableStateFlow<FourtyFiveDTEState>
    private val deskProperty: FlowObjectProperty<Desk?>

    init {
        // The scope was built with a SupervisorJob, so the context lookup is never null. The
        // controller receives the same Job that `dispose` cancels.
        ctrl = FourtyFiveDTEController(coroutineContext[Job]!!)
        state = ctrl.state
        // Only feeds the disable rule of the place-order button.
        deskProperty = ctrl.deskSelection.value.toProperty()

        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        // These labels are assigned inside the content builder and later read by the binders
        // launched at the end of init, so they must be set before those coroutines touch them.
        lateinit var step1: Label
        lateinit var step2: Label
        lateinit var step3: Label
        lateinit var description: Label

        // The pane gets a boolean that is true while the controller has a market.
        // distinctUntilChanged stops a new market object from re-emitting an unchanged true.
        this.addStrategyContentPane(
            ctrl.getMarket().map { it != null }.distinctUntilChanged().toProperty(),
            "[][]"
        ) {
            addLabel(sCc = "span 2, wrap") {
                i18nText("fourtyFiveDte.title.heading")
                styleClass += "heading1"
            }
            addSeparator(constraints = "growx, span 2, wrap")
            addLabel(sCc = "span 2, wrap") {
                i18nText("fourtyFiveDte.instrument.label")
            }
            addSeparator(constraints = "growx, span 2, wrap")

            // The checklist text states the trading window twice, once in New York time and once
            // in the configured local timezone. Each range is rendered as "start-endInclusive"
            // from the controller's ranges, and the timezone is read once from the current
            // PreConfiguration value.
            step1 = addLabel(sCc = "span 2, wrap") {
                textProperty().bind(
                    strategyGetFormat(
                        "fourtyFiveDte.step1.label",
                        newYorkTimezone.toString(),
                        "${ctrl.validTimeNY.start}-${ctrl.validTimeNY.endInclusive}",
                        PreConfiguration.state.value.timezone.toString(),
                        "${ctrl.validTimeLocal.start}-${ctrl.validTimeLocal.endInclusive}"
                    )
                )
                styleClass += "checklist-item"
            }
            step2 = addLabel(sCc = "span 2, wrap") {
                i18nText("fourtyFiveDte.stepMarketCondition.label")
                styleClass += "checklist-item"
            }
            step3 = addLabel(sCc = "span 2, wrap") {
                i18nText("fourtyFiveDte.stepFindOptions.label")
                styleClass += "checklist-item"
            }

            addButton(sCc = "span 2, split 2") {
                i18nText("fourtyFiveDte.recheck.button")
                styleClass += "btn-ghost"
                setOnAction {
                    ctrl.recheckPreconditions()
                }
                // The button stays disabled while the state says a recheck is not allowed.
                disableProperty().bind(state.map { it.recheckDisabled }.distinctUntilChanged().toProperty())
            }

            addButton(sCc = "wrap") {
                i18nText("fourtyFiveDte.ignorePreconditions.button")
                styleClass += "btn-ghost"
                setOnAction {
                    ctrl.skipPreconditions()
                }
                visibleProperty().bind(state.map { it.skipVisible }.distinctUntilChanged().toProperty())
            }
            addSeparator(constraints = "growx, span 2, wrap")

            addMigPane(layoutConstraints = "fill, ins 0", columnConstraints = "[][grow, push]", sCc = "growx, span 2, wrap") {
                addLabel {
                    i18nText("fourtyFiveDte.quantity.label")
                }
                // The field shows the state's quantity. The callback writes back only a non-null
                // converted value, so text that the INT converter cannot parse leaves
                // `ctrl.quantity` unchanged.
                addLotTextField(
                    state.map { it.quantity }.distinctUntilChanged().map { LotTextFieldState(convertedValue = it) },
                    { s ->
                        s.convertedValue?.also {
                            ctrl.quantity = it
                        }
                    },
                    LotConverter.INT,
                    constraints = "wrap"
                )

                addLabel {
                    i18nText("fourtyFiveDte.account.label")
                }
                addDeskAccountComboBox(
                    ctrl.deskSelection,
                    "wrap"
                ) {
                    promptTextProperty().bind(strategyText("fourtyFiveDte.accountSelect.prompt"))
                }

                addCheckBox(sCc = "wrap") {
                    i18nText("fourtyFiveDte.transmit.check")
                    // The property follows `state.transmit`, and the lambda passed to toProperty
                    // pushes a user toggle into `ctrl.transmit`. The controller's next state then
                    // flows back into the checkbox.
                    selectedProperty().bindBidirectional(
                        state.map { it.transmit }.distinctUntilChanged().toProperty { ctrl.transmit = it }
                    )
                    disableProperty().bind(state.map { it.transmitDisabled }.distinctUntilChanged().toProperty())
                }

                // With hidemode 3 the hidden preview takes no space. wmin 0 together with a
                // minimum height of the preferred size lets long text wrap instead of widening or
                // clipping the pane.
                addLabel(sCc = "gap top 10, hidemode 3, span 2, growx, wmin 0, wrap") {
                    styleClass += "description"
                    isWrapText = true
                    minHeight = Region.USE_PREF_SIZE
                    val previewProperty = state.map { it.preview }.distinctUntilChanged().toProperty()
                    // The binding also depends on the locale property, so the preview re-renders
                    // when the language changes. A null preview renders as an empty string.
                    textProperty().bind(
                        Bindings.createStringBinding(
                            Callable { previewProperty.value.orEmpty().renderPreview() },
                            previewProperty, I18n.localeProperty
                        )
                    )
                    visibleProperty().bind(state.map { it.previewVisible }.distinctUntilChanged().toProperty())
                }

                addOrderDisclaimer()

                addButton(sCc = "gap top 10, hidemode 3, span 2, split 3") {
                    i18nText("fourtyFiveDte.placeOrder.button")
                    styleClass += "btn-primary"
                    setOnAction {
                        ctrl.startTrade(false)
                    }
                    val canPlaceProp = state.map { it.canPlace }.distinctUntilChanged().toProperty()
                    // Disabled unless placing is allowed and the selected desk has orders and is healthy
                    disableProperty().bind(
                        Bindings.createBooleanBinding(
                            Callable {
                                // A null canPlace counts as not allowed because the check is `!=
                                // true`. For example, with canPlace true and a healthy desk whose
                                // orders are null, the button stays disabled.
                                canPlaceProp.value != true ||
                                    !deskProperty.value.let { it != null && it.orders != null && it.healthy }
                            },
                            canPlaceProp, deskProperty
                        )
                    )
                    visibleProperty().bind(state.map { it.placeVisible }.distinctUntilChanged().toProperty())
                }
                addButton(sCc = "gap top 10, hidemode 3, span 2, split 2") {
                    i18nText("fourtyFiveDte.scheduleTrade.button")
                    styleClass += "btn-ghost"
                    setOnAction {
                        ctrl.startTrade(true)
                    }
                    visibleProperty().bind(state.map { it.scheduleVisible }.distinctUntilChanged().toProperty())
                    // Scheduling only needs a chosen desk. Unlike placing, it does not check the
                    // desk's health or orders.
                    disableProperty().bind(ctrl.deskSelection.chosen.map { it == null }.distinctUntilChanged().toProperty())
                }
                addButton(sCc = "gap top 10, hidemode 3, span 2, split 3") {
                    i18nText("fourtyFiveDte.cancelTrade.button")
                    styleClass += "btn-ghost"
                    setOnAction {
                        ctrl.cancelTrade()
                    }
                    visibleProperty().bind(state.map { it.cancelVisible }.distinctUntilChanged().toProperty())
                }
                // The progress indicator is shown or hidden purely by `state.progressVisible`.
                addProgressIndicator(constraints = "hidemode 3, h 24lp, wrap") {
                    visibleProperty().bind(state.map { it.progressVisible }.distinctUntilChanged().toProperty())
                }
            }
            addSeparator(constraints = "growx, span 2, wrap")

            description = addLabel(sCc = "span 2, wrap") {
                styleClass += "description"
                // A null message shows as empty text, and it is re-rendered on locale change in
                // the same way as the preview.
                val msgProp = state.map { it.message }.distinctUntilChanged().toProperty()
                textProperty().bind(
                    Bindings.createStringBinding(
                        Callable { msgProp.value?.render().orEmpty() },
                        msgProp, I18n.localeProperty
                    )
                )
            }
        }

        // Lists open trades under the key "45dte" below the strategy content.
        addOpenTradesSection("45dte", "grow, push, hidemode 3, wrap")

        // Each binder runs in its own child coroutine, so they proceed concurrently and one that
        // fails does not stop the rest.
        launch {
            bindStep1(step1)
        }
        launch {
            bindStep2(step2)
        }
        launch {
            bindStep3(step3)
        }
        launch {
            bindDescription(description)
        }
        launch {
            bindDescriptionState(description)
        }
        launch {
            bindStrategyState()
        }
    }
    /**
     * Cancelling the scope stops every binder launched in init and cancels the Job that was given
     * to the controller.
     */
    override fun dispose() {
        cancel()
    }
}
