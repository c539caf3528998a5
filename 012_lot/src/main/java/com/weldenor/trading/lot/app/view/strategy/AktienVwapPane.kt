/*
 * A JavaFX form that collects inputs for an order, starts the order on a background coroutine and
 * shows the strategy's progress and outcome. Text fields and the account combo box write into
 * string properties. The button reads those properties, parses the numbers and calls
 * strategy.placeOrder. While the call runs, runningProperty disables the button and shows a
 * spinner. The strategy's state flow drives the description text and the error and success
 * styling, and the connection state enables or disables the whole pane. The pane owns a coroutine
 * scope and a listener on the shared account list, so dispose must run when the view closes.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.business.strategy.AktienVwapStrategy
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleStringProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane

/**
 * With a SupervisorJob, a failing launch does not cancel the scope or its other children; failures
 * reach the catchWithLogging handler. Dispatchers.Default runs launch bodies off the FX thread.
 */
class AktienVwapPane : MigPane("fill","[][]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {
    
    /**
     * Each pane gets its own strategy instance, and the state of that instance alone feeds the
     * description and the two status flags below.
     */
    private val strategy = AktienVwapStrategy();
    
    private val stockSymbolProperty = SimpleStringProperty()
    
    private val stockCurrencyProperty = SimpleStringProperty()
    private val stopLossProperty = SimpleStringProperty()
    /**
     * Unlike stop loss and risk, a null or blank entry is passed to the strategy as null rather
     * than parsed.
     */
    private val underlyingEntryPrice = SimpleStringProperty()
    private val riskProperty = SimpleStringProperty()
    private val accountIdProperty = SimpleStringProperty()
    private val transmitProperty = SimpleBooleanProperty(false)
    
    /**
     * True from the button click until placeOrder returns or throws.
     */
    private val runningProperty = SimpleBooleanProperty(false)
    
    private val descriptionProperty = SimpleStringProperty()
    private val errorProperty = SimpleBooleanProperty(false)
    private val successProperty = SimpleBooleanProperty(false)
    
    // Preselects the account when exactly one is available
    private val accountChangeListener = InvalidationListener {
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first();
        }
    }
    
    init {
        bindFlow(this, descriptionProperty, strategy.state) { it.message }
        // Error is matched by type with is, while Success is compared by equality.
        bindFlow(this, errorProperty, strategy.state) { it.status is StrategyStatus.Error }
        bindFlow(this, successProperty, strategy.state) { it.status == StrategyStatus.Success }
        // The whole pane, including the button, is disabled whenever the connection flow reports
        // false.
        bindFlow(this, disableProperty(), ConnectionManager.connectedState) { !it }
        
        // The account list is shared and outlives this pane, so dispose removes this listener
        // again.
        ConnectionManager.accounts.addListener(accountChangeListener)
        
        // The listener fires only on later changes, so the list as it already stands is checked
        // once here. For example, a single account that is already loaded gets selected at once.
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first();
        }
        
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        
        styleClass.add("detail")
        
        addLabel(text = "Aktien VWAP", constraints = "span 2, wrap") { styleClass.add("heading1") }
        addSeparator(constraints = "growx, span 2, wrap")
        addMigPane(layoutConstraints = "fill, ins 0", colConstraints = "[][grow, push]", constraints = "growx, span 2, wrap") {
            addLabel(text = "Stock Symbol")
            addTextField(constraints = "wrap") { textProperty().bindBidirectional(stockSymbolProperty) }
            addLabel(text = "Währung")
            addTextField(constraints = "wrap") { textProperty().bindBidirectional(stockCurrencyProperty) }
            addLabel(text = "Entry")
            addTextField(constraints = "wrap") { textProperty().bindBidirectional(underlyingEntryPrice) }
            addLabel(text = "StopLoss")
            addTextField(constraints = "wrap") { textProperty().bindBidirectional(stopLossProperty) }
            addLabel(text = "Risk per Trade")
            addTextField(constraints = "wrap") { textProperty().bindBidirectional(riskProperty) }
            addLabel(text = "Konto")
            addComboBox(ConnectionManager.accounts, "wrap") {
                promptText = "Account auswählen"
                valueProperty().bindBidirectional(accountIdProperty)
            }
            
            addButton(text = "Order platzieren", constraints = "gap top 10") {
                setOnAction {
                    // Set on the FX thread before launching, so the button binding disables the
                    // button immediately and a second click cannot start another placement.
                    runningProperty.value = true;
                    launch {
                        try {
                            strategy.placeOrder(
                                stockSymbol = stockSymbolProperty.value,
                                stockCurrency = stockCurrencyProperty.value,
                                underlyingEntryPrice = underlyingEntryPrice.value?.takeIf { it.isNotBlank() }?.toXBigNum(),
                                stopLoss = stopLossProperty.value.toXBigNum(),
                                risk = riskProperty.value.toXBigNum(),
                                account = accountIdProperty.get(),
                                transmit = transmitProperty.get()
                            )
                        } finally {
                            // The finally block clears the flag even when placeOrder throws. The
                            // write is wrapped in fx because this block runs on the Default
                            // dispatcher while the property is bound to controls.
                            fx { runningProperty.value = false }
                        }
                    }
                }
                // Both properties are listed as dependencies so the binding recomputes. For
                // example, a null account keeps the button disabled even when the pane is idle.
                disableProperty().bind(Bindings.createBooleanBinding({ runningProperty.value || accountIdProperty.value.isNullOrBlank() }, accountIdProperty, runningProperty))
            }
            addProgressIndicator(constraints = "h 24lp, wrap") { visibleProperty().bind(runningProperty) }
        }
        addSeparator(constraints = "growx, span 2, wrap")
        val description = addLabel(constraints = "span 2, wrap") {
            styleClass.add("description")
            textProperty().bind(descriptionProperty)
        }
        addRegion("growy, pushy")
        
        // These listeners react only to changes. Both flags start false, so neither pseudo-class
        // is set at first.
        errorProperty.addListener { _, _, newValue ->
            description.pseudoClassStateChanged(errorPClass, newValue)
        }
        successProperty.addListener { _, _, newValue ->
            description.pseudoClassStateChanged(successPClass, newValue)
        }
    }
    
    /**
     * Cancelling the scope also stops the flow bindings and any placement still running.
     */
    override fun dispose() {
        ConnectionManager.accounts.removeListener(accountChangeListener)
        cancel()
    }
}
