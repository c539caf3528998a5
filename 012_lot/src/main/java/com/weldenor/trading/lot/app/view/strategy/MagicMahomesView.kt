/*
 * Builds the MagicMahomes strategy form: a quantity field, a desk account combo box, a transmit
 * check box, start, schedule and cancel buttons, a progress indicator and a message label. Each
 * control reads one field of the controller's state flow, filtered by distinctUntilChanged so only
 * real changes reach JavaFX. User edits are written back through controller setters, and the
 * buttons call startTrade or cancelTrade. The view is its own coroutine scope: its Job goes to the
 * controller, init launches the collectors and ctrl.run(), and dispose cancels them together.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.FlowBooleanProperty
import com.weldenor.trading.lot.util.coroutine.FlowObjectProperty
import com.weldenor.trading.lot.util.coroutine.fx
import com.weldenor.trading.lot.util.coroutine.toProperty

import javafx.beans.binding.Bindings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import org.tbee.javafx.scene.layout.MigPane

/**
 * The SupervisorJob stops one failing child coroutine from cancelling the other collectors or the
 * controller run.
 */
class MagicMahomesView : MigPane("fill", "[][]"),
        CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
        CloseableView {

    /**
     * The non-null assertion cannot fail here because the scope's context always contains the
     * SupervisorJob.
     */
    private val ctrl = MagicMahomesController(coroutineContext[Job]!!)
    private val deskSelection: AccountChoice get() = ctrl.deskSelection
    /**
     * Wraps the selected desk as an observable property so the start button's binding can react
     * when the desk, or its health and orders, changes.
     */
    private val deskProperty: FlowObjectProperty<Desk?> = ctrl.deskSelection.value.toProperty()
    private val state: MutableStateFlow<MagicMahomesState> = ctrl.state

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        val market = ConnectionManager.activeMarket.value
        // The whole pane stays disabled while there is no active market and re-enables once one
        // appears.
        disableProperty().bind(market.map { it == null }.distinctUntilChanged().toProperty())

        addLabel(constraints = "span 2, wrap") {
            i18nText("magicMahomes.title.heading")
            styleClass += "heading1"
        }

        addSeparator("growx, span 2, wrap")

        addMigPane(
                layoutConstraints = "fill, ins 0",
                columnConstraints = "[][grow, push]",
                constraints = "growx, span 2, wrap"
        ) {
            addLabel {
                i18nText("magicMahomes.quantity.label")
            }

            addLotTextField(
                    state.map { it.quantity }.distinctUntilChanged().map { it.toString() },
                    { (it.convertedValue as Int?)?.let { ctrl.quantity = it } },
                    LotConverter.INT,
                    constraints = "wrap"
            )

            addLabel {
                i18nText("magicMahomes.account.label")
            }
            addDeskAccountComboBox(deskSelection, "wrap") {
                promptTextProperty().bind(strategyText("magicMahomes.account.prompt"))
            }

            addCheckBox(constraints = "wrap") {
                i18nText("magicMahomes.transmit.check")

                // Works in both directions: state changes move the check box, and user clicks
                // reach the controller through the ctrl.transmit callback.
                selectedProperty().bindBidirectional(
                        state.map { it.transmit }.distinctUntilChanged().toProperty { ctrl.transmit = it })
            }

            addOrderDisclaimer()

            // Under hidemode 3, hidden buttons take up no space, so only the buttons the state
            // shows share the row.
            addButton(constraints = "gap top 10, hidemode 3, span 2, split 3") {
                i18nText("magicMahomes.start.button")
                setOnAction {
                    ctrl.startTrade(false)
                }

                val canPlace: FlowBooleanProperty = state.map { it.canPlace }.distinctUntilChanged().toProperty()
                // Enabled only when placing is allowed and the selected desk is healthy and has orders
                disableProperty().bind(
                        Bindings.createBooleanBinding({
                            // The button is disabled unless canPlace is exactly true and the desk
                            // is non-null, has orders and is healthy. For example, with canPlace
                            // true and a healthy desk whose orders are null, it stays disabled.
                            canPlace.value != true ||
                            deskProperty.value?.let { it.orders != null && it.healthy } != true
                        }, canPlace, deskProperty))

                visibleProperty().bind(state.map { it.startVisible }.distinctUntilChanged().toProperty())
            }

            addButton(constraints = "gap top 10, hidemode 3, span 2, split 2") {
                i18nText("magicMahomes.scheduleTrade.button")
                setOnAction {
                    ctrl.startTrade(true)
                }

                visibleProperty().bind(state.map { it.scheduleVisible }.distinctUntilChanged().toProperty())
            }

            addButton(constraints = "gap top 10, hidemode 3, span 2, split 3") {
                i18nText("magicMahomes.cancelTrade.button")
                setOnAction {
                    ctrl.cancelTrade()
                }

                visibleProperty().bind(state.map { it.cancelVisible }.distinctUntilChanged().toProperty())
            }

            addProgressIndicator("hidemode 3, h 24lp, wrap") {
                visibleProperty().bind(state.map { it.progressVisible }.distinctUntilChanged().toProperty())
            }
        }


        addSeparator("growx, span 2, wrap")

        // The returned label is kept so the collectors launched below can change its style and
        // visibility.
        val description = addLabel(constraints = "span 2, wrap") {
            styleClass += "description"

            val msg: FlowObjectProperty<StrategyMessage?> = state.map { it.message }.distinctUntilChanged().toProperty()
            textProperty().bind(
                    Bindings.createStringBinding({
                        // The binding also depends on the locale, so the message is rendered again
                        // when the language changes. A null message shows as an empty string.
                        msg.value?.render() ?: ""
                    }, msg, I18n.localeProperty))
        }
        // This region takes up the leftover vertical space and keeps the form pinned to the top.
        addRegion("growy, pushy")

        launch {
            // The error flag switches the label's error pseudo-class, so error messages can be
            // styled differently from ordinary ones.
            state.map { it.error }.distinctUntilChanged().collect(DescriptionCollector(description))
        }
        launch {
            // The label is hidden whenever the state carries no message.
            state.map { it.message != null }.distinctUntilChanged().collect { visible ->
                fx { description.isVisible = visible }
            }
        }
        launch {
            // The controller runs inside this view's scope, so cancelling the scope also stops the
            // controller.
            ctrl.run()
        }
    }

    /**
     * Cancelling the scope stops every coroutine launched in init, including ctrl.run().
     */
    override fun dispose() = cancel()
}
