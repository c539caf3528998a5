/*
 * Builds the JavaFX detail pane for an income trade, where every control reads from or writes to
 * an IncomeTradeController. User input goes to controller setters and actions. The controller's
 * state flow comes back split per field, with each field deduplicated by distinctUntilChanged and
 * turned into a property or collected in a coroutine. The view owns a coroutine scope on
 * Dispatchers.Default, gives that scope's Job to the controller, and starts the controller's run
 * loop at the end of init. dispose cancels the scope, and with it every collector and the run
 * coroutine launched in it.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.component.LotConverter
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
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.toProperty
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.css.PseudoClass
import javafx.scene.control.Label
import javafx.scene.layout.Region
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane

/**
 * The scope uses a SupervisorJob, so one failed child coroutine does not cancel the other
 * collectors; catchWithLogging adds its context element to every coroutine launched here.
 */
class IncomeTradeView :
    MigPane("fill", "[grow, fill]"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
    CloseableView {
    /**
     * The !! cannot throw, because the scope's context always holds the SupervisorJob created in
     * the delegation above.
     */
    private val ctrl = IncomeTradeController(coroutineContext[Job]!!)
    private val state = ctrl.state
    /**
     * The place-order disable binding reads this property, so that button stays disabled while no
     * desk is selected, the desk has no orders, or the desk is not healthy.
     */
    private val deskProperty = ctrl.deskSelection.value.toProperty()

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")
        // These are lateinit because they are assigned inside the builder lambda but read by the
        // launch blocks after it. The builder runs first within init.
        lateinit var step2: Label
        lateinit var description: Label
        // The property is true while the controller's market is non-null. The two-column layout
        // "[][]" is why the rows below use span 2.
        addStrategyContentPane(ctrl.market.map { it != null }.distinctUntilChanged().toProperty(), "[][]") {
            addLabel(constraints = "span 2, wrap") { i18nText("incomeTrade.title.heading"); styleClass.add("heading1") }
            addSeparator("growx, span 2, wrap")
            addLabel(constraints = "span 2, wrap") { i18nText("incomeTrade.instrument.label") }

            // ----- Checkliste -----
            addSeparator("growx, span 2, wrap")
            addLabel(constraints = "span 2, wrap") {
                i18nText("incomeTrade.stepMarketAnalysis.label")
                styleClass.add("checklist-item")
            }
            step2 = addLabel(constraints = "span 2, wrap") {
                i18nText("incomeTrade.stepDetermineContracts.label")
                styleClass.add("checklist-item")
            }

            // ----- Position Step -----
            addSeparator("growx, span 2, wrap")
            addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
                addLabel { i18nText("incomeTrade.targetPremium.label") }
                // Only input that LotConverter.DOUBLE converts reaches setPraemie; text it cannot
                // convert has a null convertedValue and is ignored. The field shows the state's
                // praemie as a string.
                addLotTextField(
                    state.map { it.praemie }.distinctUntilChanged().map { it.toString() },
                    { v -> v.convertedValue?.let { ctrl.setPraemie(it) } },
                    LotConverter.DOUBLE,
                    constraints = "split 2",
                )
                addButton(constraints = "wrap") {
                    i18nText("incomeTrade.check.button")
                    styleClass.add("btn-ghost")
                    setOnAction { ctrl.checkSetup() }
                    // This blocks a second check while the controller reports busy.
                    disableProperty().bind(state.map { it.busy }.distinctUntilChanged().toProperty())
                }

                addLabel { i18nText("incomeTrade.account.label") }
                addDeskAccountComboBox(ctrl.deskSelection, "wrap") {
                    promptTextProperty().bind(strategyText("incomeTrade.account.prompt"))
                }

                addCheckBox(constraints = "wrap") {
                    i18nText("incomeTrade.transmit.check")
                    // The binding is two-way: a click calls ctrl.setTransmit, and later state
                    // emissions push the transmit value back into the checkbox.
                    selectedProperty().bindBidirectional(state.map { it.transmit }.distinctUntilChanged()
                        .toProperty { ctrl.setTransmit(it) })
                    disableProperty().bind(state.map { it.busy }.distinctUntilChanged().toProperty())
                }

                addLabel(constraints = "gap top 10, hidemode 3, span 2, growx, wmin 0, wrap") {
                    styleClass.add("description")
                    isWrapText = true
                    minHeight = Region.USE_PREF_SIZE
                    // A null preview renders as an empty list. The visible binding below hides the
                    // label then, and hidemode 3 removes the space it would take.
                    val previewProperty = state.map { it.orderPreview }.distinctUntilChanged().toProperty()
                    // The binding also depends on I18n.localeProperty, so the preview is rebuilt
                    // in the new language when the locale changes, even if the preview data is
                    // unchanged.
                    textProperty().bind(Bindings.createStringBinding({
                                                                         val lines = previewProperty.value
                                                                             ?: emptyList()
                                                                         lines.renderOrderPreview()
                                                                     },
                                                                     previewProperty,
                                                                     I18n.localeProperty))
                    visibleProperty()
                        .bind(state.map { it.orderPreview != null }.distinctUntilChanged().toProperty())
                }
                addOrderDisclaimer()
                addButton(constraints = "gap top 10, hidemode 3, span 2, split 3") {
                    i18nText("incomeTrade.placeOrder.button")
                    styleClass.add("btn-primary")
                    setOnAction { ctrl.placeOrder() }
                    val canPlaceProp = state.map { it.canPlaceOrder }.distinctUntilChanged().toProperty()
                    // Comparing with != true treats a property that is still null like false. For
                    // example, canPlaceOrder true with a healthy desk that has orders enables the
                    // button; canPlaceOrder false, or a desk with null orders, disables it.
                    val disableProp = Bindings.createBooleanBinding({
                                                                       canPlaceProp.value != true || run {
                                                                           val it = deskProperty.value
                                                                           it == null || it.orders == null || !it.healthy
                                                                       }
                                                                   },
                                                                   canPlaceProp,
                                                                   deskProperty)
                    disableProperty().bind(disableProp)
                    // This button is shown when tradeActive is false and the cancel button when it
                    // is true. With hidemode 3 the hidden button takes no space in the split cell.
                    visibleProperty()
                        .bind(state.map { !it.tradeActive }.distinctUntilChanged().toProperty())
                }
                addButton(constraints = "hidemode 3") {
                    i18nText("incomeTrade.cancelTrade.button")
                    styleClass.add("btn-ghost")
                    setOnAction { ctrl.cancelTrade() }
                    visibleProperty().bind(state.map { it.tradeActive }.distinctUntilChanged().toProperty())
                }

                // The indicator follows the same busy flag that disables the check button and the
                // checkbox.
                addProgressIndicator("hidemode 3, h 24lp, wrap") {
                    visibleProperty().bind(state.map { it.busy }.distinctUntilChanged().toProperty())
                }
            }

            // ----- Hinweise -----
            addSeparator("growx, span 2, wrap")
            description = addLabel(constraints = "span 2, wrap") {
                styleClass.add("description")
                val msgProperty = state.map { it.message }.distinctUntilChanged().toProperty()
                // A null message renders as an empty string. The text is also refreshed when the
                // locale changes.
                textProperty().bind(Bindings.createStringBinding({ msgProperty.value?.render() ?: "" },
                                                                 msgProperty,
                                                                 I18n.localeProperty))
            }
        }

        addOpenTradesSection(
            "income",
            "grow, push, hidemode 3, wrap",
        )

        // Keep the message label and the checklist in sync with the controller state
        launch {
            // The collectors run on Dispatchers.Default, so every change to a JavaFX node is
            // posted with Platform.runLater.
            state.map { it.message != null }.distinctUntilChanged().collect { visible ->
                Platform.runLater { description.isVisible = visible }
            }
        }
        launch {
            // Managed follows the same condition as visible, so a hidden description label leaves
            // no gap in the layout.
            state.map { it.message != null }.distinctUntilChanged().collect { managed ->
                Platform.runLater { description.isManaged = managed }
            }
        }
        launch {
            state.map { it.contractsDetermined }.distinctUntilChanged().collect { done ->
                Platform.runLater { step2.pseudoClassStateChanged(PseudoClass.getPseudoClass("done"), done) }
            }
        }
        // The controller's run loop is a child of this scope, so dispose cancels it together with
        // the collectors.
        launch { ctrl.run() }
    }

    /**
     * Cancellation reaches every coroutine launched in this scope; the view should not be used
     * after this call.
     */
    override fun dispose() = cancel()
}
