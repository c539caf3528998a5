/*
 * Lets the user pick a future, enter a trend's start and end prices and a maximum risk, has
 * FibonacciStrategy calculate a trade from them, shows the resulting levels, and then places an
 * order through the same strategy. All screen state is held in JavaFX properties, and the
 * strategy's state flow is mirrored into the description, error, success and trade properties.
 * Button enablement is computed from bindings over those properties, so an order can only be
 * placed after a calculation has produced a trade. Both actions run the strategy call in a
 * coroutine off the FX thread and clear the running flag back on the FX thread. dispose must be
 * called to detach from the shared account list and stop the coroutines.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.converter.NumberNoGroupConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.javafx.dsl.createSubStage
import com.weldenor.trading.lot.app.javafx.dsl.Form
import com.weldenor.trading.lot.app.view.common.SearchContractDialog
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.strategy.FibonacciStrategy
import com.weldenor.trading.lot.business.strategy.FibonacciTrade
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx
import java.util.concurrent.Callable
import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.util.converter.NumberStringConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane

/**
 * The coroutine scope uses Dispatchers.Default, so strategy calls run off the FX thread and any
 * property write from them must go through fx; SupervisorJob keeps one failed launch from
 * cancelling the scope for later button clicks.
 */
class FibonacciPane : MigPane("fillx"), CoroutineScope by CoroutineScope(
    SupervisorJob() + Dispatchers.Default + catchWithLogging()
), CloseableView {

    /**
     * One strategy instance per pane; its state flow drives everything shown below the input
     * fields.
     */
    private val strategy = FibonacciStrategy()

    /**
     * Defaults to one contract so the order can be placed without editing the field.
     */
    private val quantityProperty = SimpleIntegerProperty(1)
    private val accountIdProperty = SimpleStringProperty()
    /**
     * Defaults to false, and the order button does not require it to be set.
     */
    private val transmitProperty = SimpleBooleanProperty(false)

    /**
     * Contract used for the calculation; the calculate button stays disabled while it is null.
     */
    private val contractProperty = SimpleObjectProperty<Contract>()
    /**
     * Passed to placeOrder and, while set, hides the recommended size and risk labels; null means
     * no cross-trading symbol.
     */
    private val crossTradingContractProperty = SimpleObjectProperty<Contract>()
    /**
     * The three prices are treated as missing when exactly 0.0, which disables the calculate
     * button.
     */
    private val startPriceProperty = SimpleDoubleProperty()
    private val endPriceProperty = SimpleDoubleProperty()
    private val maxRiskProperty = SimpleDoubleProperty()

    /**
     * True while a strategy call is in flight; both action buttons are disabled meanwhile.
     */
    private val runningProperty = SimpleBooleanProperty(false)

    private val descriptionProperty = SimpleStringProperty()
    private val errorProperty = SimpleBooleanProperty(false)
    private val successProperty = SimpleBooleanProperty(false)

    /**
     * Null until the strategy's state carries a trade; the result labels show nothing and the
     * order button stays disabled in that case.
     */
    private val tradeProperty = SimpleObjectProperty<FibonacciTrade>()

    /**
     * Auto-selects the account only when exactly one exists; with zero or several accounts the
     * current selection is left unchanged.
     */
    private val accountChangeListener = InvalidationListener {
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }
    }

    init {

        // Each binding maps the same state value onto one property, so the properties stay
        // consistent with the latest state.
        val stateFlow = strategy.state
        bindFlow(descriptionProperty, stateFlow) { it.message }
        bindFlow(errorProperty, stateFlow) { it.status is StrategyStatus.Error }
        bindFlow(successProperty, stateFlow) { it.status == StrategyStatus.Success }
        bindFlow(tradeProperty, stateFlow) { it.trade }

        // The whole pane is disabled while there is no connection.
        bindFlow(disableProperty(), ConnectionManager.connectedState) { !it }

        ConnectionManager.accounts.addListener(accountChangeListener)

        // Needed because the listener only reacts to later changes of the account list, not to its
        // current contents.
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }

        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        addLabel("Fibonacci", "span 2, wrap") { styleClass += "heading1" }

        val form = Form()

        addLabel("Symbol", "split 2")
        // The button text shows the chosen symbol, or a placeholder while none is chosen.
        addButton("Wähle Symbol") {
            textProperty().bind(
                    Bindings.createStringBinding(
                        Callable { contractProperty.value?.symbol ?: "Kein Symbol gewählt" },
                        contractProperty
                    ))
            setOnAction {
                val result = SearchContractDialog.searchUnderlying(
                    createSubStage(scene.window), Future::class, false, false, true
                )
                // A null result leaves the previously chosen contract in place.
                if (result != null) {
                    contractProperty.value = result
                }
            }
        }

        addLabel("Crosstrading-Symbol", "split 2")
        addButton("Wähle Symbol", constraints = "wrap") {
            textProperty().bind(
                    Bindings.createStringBinding(
                        Callable { crossTradingContractProperty.value?.symbol ?: "Kein Symbol gewählt" },
                        crossTradingContractProperty
                    ))
            // Clicking again while a cross-trading symbol is set clears it
            setOnAction {
                // Toggle: the dialog opens only when no cross-trading symbol is set; otherwise the
                // click clears it.
                if (crossTradingContractProperty.value == null) {
                    val result = SearchContractDialog.searchUnderlying(
                        createSubStage(scene.window), Future::class, false, false, true
                    )
                    if (result != null) {
                        crossTradingContractProperty.value = result
                    }
                } else {
                    crossTradingContractProperty.value = null
                }
            }
        }

        addSeparator("growx, span 2, wrap")

        addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
            addLabel("Beginn Trend Preis (100%)")
            addTextField(pane = form, constraints = "wrap") {
                promptText = "100%"
                textProperty().bindBidirectional(startPriceProperty, NumberStringConverter())
            }
            addLabel("Ende Trend Preis (0%)")
            addTextField(pane = form, constraints = "wrap") {
                promptText = "0%"
                textProperty().bindBidirectional(endPriceProperty, NumberStringConverter())
            }
            addLabel("Maximales Risiko")
            addTextField(pane = form, constraints = "wrap") {
                promptText = "Max Risk in Dollar"
                textProperty().bindBidirectional(maxRiskProperty, NumberStringConverter())
            }
            addButton("Berechnen", constraints = "wrap") {
                setOnAction {
                    // Set on the FX thread before launching, so the button disables at once and a
                    // second click cannot start a parallel calculation.
                    runningProperty.value = true
                    launch {
                        try {
                            // The disable binding ensures contractProperty is non-null and all
                            // three numbers are non-zero when this runs.
                            strategy.prepareFiboTrade(contractProperty.value,
                                startPriceProperty.value.toXBigNum(),
                                endPriceProperty.value.toXBigNum(),
                                maxRiskProperty.value.toXBigNum())
                        } finally {
                            // In finally so the buttons are re-enabled even when the calculation
                            // throws; fx is used because this runs on Dispatchers.Default.
                            fx { runningProperty.value = false }
                        }
                    }
                }
                disableProperty().bind(Bindings.createBooleanBinding(
                    Callable {
                        // Example: start 4200, end 4100 and risk 0 leave the button disabled until
                        // a non-zero risk is entered.
                        runningProperty.value || contractProperty.value == null ||
                                startPriceProperty.value == 0.0 ||
                                endPriceProperty.value == 0.0 ||
                                maxRiskProperty.value == 0.0
                    },
                    runningProperty, contractProperty, startPriceProperty,
                    endPriceProperty, maxRiskProperty
                ))
            }
        }

        addSeparator("growx, span 2, wrap")

        addMigPane("fill, ins 0", "[][]push[][]push", constraints = "growx, span 2, wrap") {
            addLabel("Entry (61.8%):")
            addLabel {
                textProperty().bind(
                        Bindings.createStringBinding(
                            { tradeProperty.get()?.lvl61?.toString() },
                            tradeProperty
                        ))
            }
            addLabel("Richtung:")
            addLabel(constraints = "wrap") {
                textProperty().bind(
                        Bindings.createStringBinding({ tradeProperty.get()?.direction?.toString() }, tradeProperty))
            }
            addLabel("Take Profit (50%):")
            addLabel {
                textProperty().bind(
                        Bindings.createStringBinding({ tradeProperty.get()?.lvl50?.toString() }, tradeProperty))
            }
            // The recommended size and the risk are hidden whenever a cross-trading symbol is set.
            addLabel("Empfohlene Größe:") { visibleProperty().bind(crossTradingContractProperty.isNull()) }
            addLabel(constraints = "wrap") {
                textProperty().bind(
                        Bindings.createStringBinding({ tradeProperty.get()?.size?.toString() }, tradeProperty))
                visibleProperty().bind(crossTradingContractProperty.isNull())
            }
            addLabel("Stop Loss (75%):")
            addLabel {
                textProperty().bind(
                        Bindings.createStringBinding({ tradeProperty.get()?.lvl75?.toString() }, tradeProperty))
            }
            addLabel("Risiko (ohne Slippage):") { visibleProperty().bind(crossTradingContractProperty.isNull()) }
            addLabel(constraints = "wrap") {
                textProperty().bind(
                        Bindings.createStringBinding({ tradeProperty.get()?.risk?.toString() }, tradeProperty))
                visibleProperty().bind(crossTradingContractProperty.isNull())
            }
        }

        addSeparator("growx, span 2, wrap")

        addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
            addLabel("Anzahl")
            addTextField("Anzahl", constraints = "wrap") {
                textProperty().bindBidirectional(quantityProperty, NumberNoGroupConverter(null))
            }
            addLabel("Konto")
            addComboBox(ConnectionManager.accounts, "wrap") {
                promptText = "Account auswählen"
                valueProperty().bindBidirectional(accountIdProperty)
            }
            addCheckBox("Order an die Börse übermitteln", constraints = "wrap") {
                selectedProperty().bindBidirectional(transmitProperty)
            }
            addButton("Order platzieren", constraints = "gap top 10, span 2, split 2") {
                setOnAction {
                    // Same pattern as the calculate button: flag set on the FX thread, reset in
                    // finally through fx.
                    runningProperty.value = true
                    launch {
                        try {
                            // Only the cross-trading contract is passed here, which is null when
                            // none was chosen; the contract used for the calculation is not an
                            // argument.
                            strategy.placeOrder(
                                crossTradingContractProperty.value,
                                quantityProperty.value, accountIdProperty.get(),
                                transmitProperty.get()
                            )
                        } finally {
                            fx { runningProperty.value = false }
                        }
                    }
                }
                disableProperty().bind(Bindings.createBooleanBinding(
                    Callable {
                        // Requires a calculated trade and a chosen account; quantity and the
                        // transmit flag are not checked.
                        runningProperty.value || tradeProperty.value == null || accountIdProperty.value == null
                    },
                    runningProperty,
                    tradeProperty, accountIdProperty
                ))
            }
        }

        addLabel(constraints = "span 2, wrap") {
            styleClass += "description"
            // Shows the message from the strategy's latest state.
            textProperty().bind(descriptionProperty)
        }

        // Takes up the remaining vertical space so the content stays at the top.
        addRegion("growy, pushy")
    }

    override fun dispose() {
        // Removing the listener stops the shared account list from keeping this pane reachable and
        // updating it after closing.
        ConnectionManager.accounts.removeListener(accountChangeListener)
        // Cancels the scope, stopping any running calculation or order placement.
        cancel()
    }
}
