/*
 * Builds the Fibonacci retracement strategy screen. The user picks a futures contract and an
 * optional cross-trading contract, enters a trend start, trend end and maximum risk, and computes
 * a trade. The trade can then be placed on a chosen desk account. Text inputs live in
 * MutableStateFlow states whose parsed values become properties. These, together with the
 * strategy's state, feed the JavaFX bindings that fill the result labels and enable or disable the
 * two action buttons. Both buttons set runningProperty before launching work on the view's own
 * coroutine scope, and the suspend helpers clear it in finally, so a computation and an order
 * never overlap from the UI.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.javafx.converter.DecimalLotConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.createSubStage
import com.weldenor.trading.lot.app.view.common.SearchContractDialog
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.business.strategy.FibonacciStrategy
import com.weldenor.trading.lot.business.strategy.FibonacciTrade
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx
import com.weldenor.trading.lot.util.coroutine.toProperty
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane

/**
 * The view is its own coroutine scope. SupervisorJob keeps one failed launch from cancelling the
 * other jobs, and Dispatchers.Default means launched bodies start off the JavaFX thread.
 */
class FibonacciView : MigPane("fill", "[grow, fill]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {

    private val strategy: FibonacciStrategy = FibonacciStrategy()
    private val deskSelection = AccountChoice(this)
    /**
     * Property form of the account selection, listed as a dependency of the place-order disable
     * binding so that binding re-evaluates when the chosen desk changes.
     */
    private val deskProperty = deskSelection.value.toProperty()
    /**
     * Read again on every access, so click handlers and bindings see the market that is active now
     * rather than one captured when the view was built.
     */
    private val market
        get() = ConnectionManager.activeMarket.value

    /**
     * Unlike the empty price states, the quantity state is created with 1.
     */
    private val quantityState = MutableStateFlow(LotTextFieldState(1))
    /**
     * Passed unchanged to strategy.placeOrder; unchecked unless the user ticks the transmit box.
     */
    private val transmitProperty = SimpleBooleanProperty(false)

    private val contractProperty = SimpleObjectProperty<Contract?>()
    /**
     * Optional; passed to strategy.placeOrder, and while it is set the size and risk result labels
     * are hidden.
     */
    private val crossTradingContractProperty = SimpleObjectProperty<Contract?>()

    private val startPriceState = MutableStateFlow(LotTextFieldState<XBigNum>())
    private val endPriceState = MutableStateFlow(LotTextFieldState<XBigNum>())
    private val maxRiskState = MutableStateFlow(LotTextFieldState<XBigNum>())
    /**
     * True from a compute or place-order click until the launched call finishes; both action
     * buttons stay disabled while it is true.
     */
    private val runningProperty = SimpleBooleanProperty(false)
    private val messageProperty = SimpleObjectProperty<StrategyMessage?>()
    private val errorProperty = SimpleBooleanProperty(false)
    private val successProperty = SimpleBooleanProperty(false)
    private val tradeProperty = SimpleObjectProperty<FibonacciTrade?>()

    /**
     * distinctUntilChanged means these properties, and the disable bindings that depend on them,
     * only change when the parsed value changes, not on every keystroke that leaves it the same.
     */
    private val startPriceValue = startPriceState.map { it.convertedValue }.distinctUntilChanged().toProperty()
    private val endPriceValue = endPriceState.map { it.convertedValue }.distinctUntilChanged().toProperty()
    private val maxRiskValue = maxRiskState.map { it.convertedValue }.distinctUntilChanged().toProperty()
    private val quantityValue = quantityState.map { it.convertedValue }.distinctUntilChanged().toProperty()

    init {
        // Each property mirrors one field of the strategy state, so anything the strategy
        // publishes reaches the labels without the view polling it.
        messageProperty.bindFlow(strategy.state) { it.message }
        // The is check matches any Error status, whatever it carries, while Success is matched by
        // equality.
        errorProperty.bindFlow(strategy.state) { it.status is StrategyStatus.Error }
        successProperty.bindFlow(strategy.state) { it.status == StrategyStatus.Success }
        tradeProperty.bindFlow(strategy.state) { it.trade }

        // Alert collection runs for the whole life of the scope and ends only when dispose cancels
        // it.
        launch() {
            strategy.alerts.collect(FibonacciRejectedAlertCollector)
        }

        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        // The content pane receives a boolean property that is true while a market is active.
        addStrategyContentPane(market.map { it != null }.distinctUntilChanged().toProperty(), "[][]") {
            addLabel(constraints = "span 2, wrap") {
                i18nText("fibonacci.title.heading")
                styleClass.add("heading1")
            }
            addSeparator("growx, span 2, wrap")

            addLabel(constraints = "split 2") {
                i18nText("fibonacci.symbol.label")
            }
            addButton() {
                styleClass.add("btn-ghost")
                textProperty().bind(Bindings.createStringBinding({
                    // Falls back to a localized placeholder when no contract is chosen; the
                    // binding re-runs whenever contractProperty changes.
                    contractProperty.value?.symbol ?: strategyString("fibonacci.noSymbolSelected.text")
                }, contractProperty))
                setOnAction {
                    // Without an active market there is no catalog to search, so the click does
                    // nothing.
                    val catalog = market.value?.catalog ?: return@setOnAction
                    // A dismissed dialog yields null, which returns early and keeps the previous
                    // contract instead of clearing it.
                    contractProperty.value = with(SearchContractDialog) { scene.window.createSubStage().searchUnderlying(
                        Future::class, false, false, true, catalog
                    ) } ?: return@setOnAction
                }
            }

            addLabel(constraints = "split 2") {
                i18nText("fibonacci.crossSymbol.label")
            }
            addButton(constraints = "wrap") {
                styleClass.add("btn-ghost")
                textProperty().bind(Bindings.createStringBinding({
                    crossTradingContractProperty.value?.symbol ?: strategyString("fibonacci.noCrossSymbolSelected.text")
                }, crossTradingContractProperty))
                setOnAction {
                    // mode where the button opens selector window
                    if (crossTradingContractProperty.value == null) {
                        val catalog = market.value?.catalog ?: return@setOnAction
                        crossTradingContractProperty.value = with(SearchContractDialog) { scene.window.createSubStage().searchUnderlying(
                            Future::class, false, false, true, catalog
                        ) } ?: return@setOnAction
                    }
                    // mode where the button removes the selection
                    else crossTradingContractProperty.value = null
                }
            }

            addSeparator("growx, span 2, wrap")

            addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
                addLabel { i18nText("fibonacci.trendStart.label") }

                addLotTextField(
                    startPriceState, { startPriceState.value = it }, DecimalLotConverter(),
                    constraints = "wrap"
                ) {
                    // The prompts mark the start price as the 100% level and the end price as the
                    // 0% level.
                    textField.promptText = "100%"
                }

                addLabel { i18nText("fibonacci.trendEnd.label") }
                addLotTextField(
                    endPriceState, { endPriceState.value = it }, DecimalLotConverter(),
                    constraints = "wrap"
                ) {
                    textField.promptText = "0%"
                }

                addLabel { i18nText("fibonacci.maxRisk.label") }
                addLotTextField(
                    maxRiskState, { maxRiskState.value = it }, DecimalLotConverter(),
                    constraints = "wrap"
                ) {
                    textField.promptTextProperty().bind(strategyText("fibonacci.maxRisk.prompt"))
                }

                addButton(constraints = "wrap") {
                    i18nText("fibonacci.compute.button")
                    styleClass.add("btn-ghost")
                    setOnAction {
                        // Every input must parse; a blank or invalid field makes the click do
                        // nothing, although the disable binding below normally stops such clicks.
                        // The market is captured now and passed in, so a later market change does
                        // not affect this run.
                        val startPrice = startPriceState.value.convertedValue ?: return@setOnAction
                        val endPrice = endPriceState.value.convertedValue ?: return@setOnAction
                        val maxRisk = maxRiskState.value.convertedValue ?: return@setOnAction
                        val market = market.value ?: return@setOnAction
                        // Set before launching so the button disables at once and a second click
                        // cannot start another computation while the first is still running.
                        runningProperty.value = true
                        launch() {
                            computeFibonacci(
                                market,
                                startPrice, endPrice, maxRisk
                            )
                        }
                    }
                    // Every property read inside the lambda is also listed as a dependency; a
                    // property left out of that list would not trigger a recompute when it
                    // changes.
                    disableProperty().bind(Bindings.createBooleanBinding({
                        runningProperty.value ||
                                contractProperty.value == null ||
                                startPriceValue.value == null ||
                                endPriceValue.value == null ||
                                maxRiskValue.value == null
                    }, runningProperty, contractProperty, startPriceValue, endPriceValue, maxRiskValue))
                }
            }

            addSeparator("growx, span 2, wrap")

            addMigPane("fill, ins 0", "[][]push[][]push", constraints = "growx, span 2, wrap") {
                addLabel { i18nText("fibonacci.entry.label") }
                addLabel() {
                    textProperty().bind(Bindings.createStringBinding({
                        // Each result label stays blank until a trade exists. Entry shows lvl61,
                        // take profit shows lvl50, and stop loss shows lvl75.
                        tradeProperty.value?.lvl61?.toString()
                    }, tradeProperty))
                }

                addLabel { i18nText("fibonacci.direction.label") }
                addLabel(constraints = "wrap") {
                    textProperty().bind(Bindings.createStringBinding({
                        tradeProperty.value?.direction?.toString()
                    }, tradeProperty))
                }

                addLabel { i18nText("fibonacci.takeProfit.label") }
                addLabel() {
                    textProperty().bind(Bindings.createStringBinding({
                        tradeProperty.value?.lvl50?.toString()
                    }, tradeProperty))
                }

                addLabel {
                    i18nText("fibonacci.recommendedSize.label")
                    // Size and risk are only shown when no cross-trading contract is chosen.
                    visibleProperty().bind(crossTradingContractProperty.isNull)
                }

                addLabel(constraints = "wrap") {
                    textProperty().bind(Bindings.createStringBinding({
                        tradeProperty.value?.size?.toString()
                    }, tradeProperty))
                    visibleProperty().bind(crossTradingContractProperty.isNull)
                }

                addLabel { i18nText("fibonacci.stopLoss.label") }
                addLabel() {
                    textProperty().bind(Bindings.createStringBinding({
                        tradeProperty.value?.lvl75?.toString()
                    }, tradeProperty))
                }

                addLabel {
                    i18nText("fibonacci.riskNoSlippage.label")
                    visibleProperty().bind(crossTradingContractProperty.isNull)
                }

                addLabel(constraints = "wrap") {
                    textProperty().bind(Bindings.createStringBinding({
                        tradeProperty.value?.risk?.toString()
                    }, tradeProperty))
                    visibleProperty().bind(crossTradingContractProperty.isNull)
                }
            }

            addSeparator("growx, span 2, wrap")

            addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
                addLabel { i18nText("fibonacci.quantity.label") }
                // LotConverter.INT limits the quantity to whole numbers, matching the Int that
                // placeOrder takes.
                addLotTextField(
                    quantityState, { quantityState.value = it }, LotConverter.INT,
                    constraints = "wrap"
                )
                addLabel { i18nText("fibonacci.account.label") }
                addDeskAccountComboBox(deskSelection, "wrap") {
                    promptTextProperty().bind(strategyText("fibonacci.account.prompt"))
                }
                addCheckBox(constraints = "wrap") {
                    i18nText("fibonacci.transmit.check")
                    // Bidirectional, so the checkbox and transmitProperty always hold the same
                    // value.
                    selectedProperty().bindBidirectional(transmitProperty)
                }

                addOrderDisclaimer()

                addButton(constraints = "gap top 10, span 2, split 2") {
                    i18nText("fibonacci.placeOrder.button")
                    styleClass.add("btn-primary")
                    setOnAction {
                        // Quantity and desk are read at click time; a missing value makes the
                        // click do nothing.
                        val quantity = quantityState.value.convertedValue ?: return@setOnAction
                        val desk = deskSelection.value.value ?: return@setOnAction
                        runningProperty.value = true
                        launch() {
                            placeOrder(
                                desk, quantity
                            )
                        }
                    }
                    // enabled only for a computed trade on a healthy desk with orders and a valid quantity
                    disableProperty().bind(Bindings.createBooleanBinding({
                        // For example, with nothing running, a computed trade, a healthy desk
                        // whose orders is non-null and a quantity of 3, the binding yields false
                        // and the button is enabled. The same state with orders null yields true
                        // and disables it.
                        if (runningProperty.value || tradeProperty.value == null) true
                        else !(
                                deskProperty.value?.let { it.orders != null && it.healthy } == true
                                        && quantityValue.value != null
                                )
                    }, runningProperty, tradeProperty, deskProperty, quantityValue))
                }
            }

            addSeparator("growx, span 2, wrap")

            addLabel(constraints = "span 2, wrap") {
                styleClass.add("description")
                textProperty().bind(Bindings.createStringBinding({
                    // I18n.localeProperty is a dependency so the message re-renders in the new
                    // language when the locale changes. With no message the label shows an empty
                    // string.
                    messageProperty.value?.render() ?: ""
                }, messageProperty, I18n.localeProperty))
            }

        }

        // The open-trades section is added under the strategy content pane and uses the same
        // "fibonacci" key prefix as the texts above.
        addOpenTradesSection("fibonacci", "grow, push, hidemode 3, wrap")
    }

    /**
     * Computes the retracement levels of the chosen contract; the strategy publishes the trade
     * through its state. Running is cleared afterwards so the buttons become usable again.
     */
    private suspend fun computeFibonacci(market: Market, startPrice: XBigNum, endPrice: XBigNum, maxRisk: XBigNum) {
        try {
            // With no contract chosen the function returns without computing, but the finally
            // block still clears runningProperty.
            val contract = contractProperty.value ?: return
            // The resulting trade reaches tradeProperty through the bindings set up in init, which
            // fills the result labels and can enable the place-order button.
            strategy.prepareFiboTrade(market, contract, startPrice, endPrice, maxRisk)
        } finally {
            // Kept in finally so that an exception from the strategy still clears runningProperty;
            // otherwise both buttons would stay disabled.
            fx { runningProperty.value = false }
        }
    }

    /**
     * Places the computed trade on the desk, on the cross-trading contract when one is chosen.
     */
    private suspend fun placeOrder(desk: Desk, quantity: Int) {
        try {
            // The cross-trading contract and the transmit flag are read when the coroutine runs,
            // not at click time, so a change made in between is the one used.
            strategy.placeOrder(desk, crossTradingContractProperty.value, quantity, transmitProperty.value)
        } finally {
            // Kept in finally for the same reason as in computeFibonacci: a failed order must not
            // leave the buttons disabled.
            fx { runningProperty.value = false }
        }
    }

    override fun dispose() {
        // Cancelling the scope stops the alert collection and any compute or order job still in
        // flight.
        cancel()
    }
}
