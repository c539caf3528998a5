/*
 * Builds the JavaFX form for an opening-stock strategy and links it to an OpeningStockController
 * in both directions. Controls read from the controller's state flow, with each field mapped out
 * and deduplicated before it becomes a property. User edits go back as controller assignments or
 * calls. The view owns a coroutine scope on Dispatchers.Default, and the Job of that scope is
 * handed to the controller. After layout, four watcher coroutines run against the labels captured
 * during construction, and dispose cancels the scope.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.connection.ConnectionManager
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
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.toProperty

import javafx.beans.binding.Bindings
import javafx.scene.control.Label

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
 * The SupervisorJob keeps one failing child coroutine from cancelling its siblings, and whatever
 * catchWithLogging supplies is part of every coroutine launched here.
 */
class OpeningStockView : MigPane("fill", "[grow, fill]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {
    /**
     * The !! cannot fail because the scope's context always contains the SupervisorJob, so the
     * controller receives this view's Job.
     */
    internal val ctrl = OpeningStockController(coroutineContext[Job]!!)
    internal val state = ctrl.state
    private val deskSelection: AccountChoice get() = ctrl.deskSelection
    /**
     * Built once from the controller's desk selection so that the start button's disable binding
     * can react when the chosen desk changes.
     */
    private val deskProperty = ctrl.deskSelection.value.toProperty()

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")
        // These stay nullable because they are only assigned inside the builder lambdas below, and
        // the launches at the end of init depend on those lambdas having run first.
        var trades: Label? = null
        var description: Label? = null
        val market = ConnectionManager.activeMarket.value
        // The content pane gets a property that is true while the market flow emits a non-null
        // value, and distinctUntilChanged drops repeated equal booleans.
        addStrategyContentPane(market.map { it != null }.distinctUntilChanged().toProperty(), "[][]") {
            addLabel(sCc = "span 2, wrap") {
                i18nText("openingStock.title.heading")
                styleClass.add("heading1")
            }
            addSeparator("growx, span 2, wrap")
            addLabel(sCc = "span 2, wrap") {
                i18nText("openingStock.intro.label")
                styleClass.add("checklist-item")
            }
            addSeparator("growx, span 2, wrap")
            addMigPane("fill, ins 0", "[][grow, push]", sCc = "growx, span 2, wrap") {
                addLabel {
                    i18nText("openingStock.targetMarketValue.label")
                }
                // An edit is forwarded only when convertedValue is non-null, so unconvertible text
                // leaves ctrl.targetMarketValue at its last value.
                addLotTextField<Int>(
                    state.map { LotTextFieldState(it.targetMarketValue) }.distinctUntilChanged(),
                    { s -> s.convertedValue?.let { ctrl.targetMarketValue = it } },
                    converter = LotConverter.INT,
                    constraints = "wrap"
                )
                addLabel {
                    i18nText("openingStock.topN.label")
                }
                // Uses the same pattern as the field above: a null convertedValue is skipped and
                // topN is left unchanged.
                addLotTextField<Int>(
                    state.map { LotTextFieldState(it.topN) }.distinctUntilChanged(),
                    { s -> s.convertedValue?.let { ctrl.topN = it } },
                    converter = LotConverter.INT,
                    constraints = "wrap"
                )
                addLabel {
                    i18nText("openingStock.account.label")
                }
                addDeskAccountComboBox(choice = deskSelection, sCc = "wrap") {
                    promptTextProperty().bind(strategyText("openingStock.account.prompt"))
                }
                addCheckBox(sCc = "wrap") {
                    i18nText("openingStock.transmit.check")
                    // State drives the check mark, and the user's toggles flow back through the
                    // toProperty callback into ctrl.transmit.
                    selectedProperty().bindBidirectional(
                        state.map { it.transmit }.distinctUntilChanged()
                            .toProperty { ctrl.transmit = it }
                    )
                    disableProperty().bind(
                        state.map { it.transmitDisabled }
                            .distinctUntilChanged()
                            .toProperty()
                    )
                }
                addOrderDisclaimer()
                // With hidemode 3, whichever of the start button, cancel button and progress
                // indicator is hidden takes no space in the shared split row.
                addButton(sCc = "gap top 10, hidemode 3, span 2, split 3") {
                    i18nText("openingStock.startTrade.button")
                    setOnAction { ctrl.startTrade() }
                    val canStart = state.map { it.canStart }
                        .distinctUntilChanged().toProperty()
                    // Disabled unless the strategy may start and the selected desk has orders and is healthy
                    disableProperty().bind(
                        Bindings.createBooleanBinding(
                            { if (canStart.value == true) deskProperty.value?.orders == null || deskProperty.value?.healthy != true else true },
                            canStart, deskProperty
                        )
                    )
                    visibleProperty().bind(
                        state.map { it.startVisible }
                            .distinctUntilChanged().toProperty()
                    )
                }
                addButton(sCc = "gap top 10, hidemode 3, span 2, split 3") {
                    i18nText("openingStock.cancelTrade.button")
                    setOnAction { ctrl.cancelTrade() }
                    visibleProperty().bind(
                        state.map { it.cancelVisible }
                            .distinctUntilChanged().toProperty()
                    )
                }
                addProgressIndicator("hidemode 3, h 24lp, wrap") {
                    visibleProperty().bind(
                        state.map { it.progressVisible }
                            .distinctUntilChanged().toProperty()
                    )
                }
            }
            addSeparator("growx, span 2, wrap")
            trades = addLabel(sCc = "span 2, wrap") {
                styleClass.add("description")
                // This local trades shadows the outer var, so state is qualified with the view. A
                // null list renders as empty.
                val trades = this@OpeningStockView.state.map { it.tradesList }
                    .distinctUntilChanged()
                    .toProperty()
                // Locale is a dependency so the rendered trades text follows a language switch.
                textProperty().bind(
                    Bindings.createStringBinding(
                        { trades.value.orEmpty().renderTrades() },
                        trades, I18n.localeProperty
                    )
                )
            }
            description = addLabel(sCc = "span 2, wrap") {
                styleClass.add("description")
                val message = state.map { it.message }
                    .distinctUntilChanged()
                    .toProperty()
                // A null message gives an empty string, and the text is re-rendered when either
                // the message or the locale changes.
                textProperty().bind(
                    Bindings.createStringBinding(
                        { message.value?.render().orEmpty() },
                        message, I18n.localeProperty
                    )
                )
            }
        }
        addOpenTradesSection("opening_stock", "grow, push, hidemode 3, wrap", true)
        // Launched only after the layout is built so that both labels are assigned; otherwise the
        // !! throws.
        launch { watchDescription(description!!) }
        launch { watchDescriptionState(description!!) }
        launch { watchTrades(trades!!) }
        launch { watchOpeningState() }
    }

    override fun dispose() {
        // Cancels this scope's SupervisorJob, which stops the watchers launched in init along with
        // anything else running in this scope.
        cancel()
    }
}
