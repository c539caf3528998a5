/*
 * Lists the orders of all folios and lets the user place them through TitanStrategy for a chosen
 * account. On creation, a background coroutine fetches the folios and appends (folio key, asset
 * key, order) triples to an observable list on the FX thread, and the table reads that list.
 * Strategy state flows drive the description label and the error and success flags, and the
 * connection state disables the whole pane while disconnected. The place-order button raises a
 * running flag, launches placement, and lowers the flag when it ends. Call dispose to remove the
 * accounts listener and cancel every coroutine launched here.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.config.Configuration
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.strategy.TitanStrategy
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.titan.FolioButlerClient
import com.weldenor.trading.lot.titan.common.Order
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane

/**
 * Coroutines run on Dispatchers.Default, so any UI change must go through fx. The SupervisorJob
 * keeps one failed child, such as a failed placement, from cancelling the scope, so later clicks
 * can still launch.
 */
class TitanPane : MigPane("fill"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {

    private val strategy = TitanStrategy()
    private val accountIdProperty = SimpleStringProperty()
    private val transmitProperty = SimpleBooleanProperty(false)
    private val runningProperty = SimpleBooleanProperty(false)
    private val descriptionProperty = SimpleStringProperty()
    private val errorProperty = SimpleBooleanProperty(false)
    private val successProperty = SimpleBooleanProperty(false)
    /**
     * The list is filled only once, by the coroutine in init, so the table and the button's empty
     * check reflect that single load.
     */
    private val trades = FXCollections.observableList<Triple<String,String,Order>>(mutableListOf())

    // Preselect the account when exactly one is available
    private val accountChangeListener = InvalidationListener {
        // With zero or several accounts, the current selection is left as it is.
        if(ConnectionManager.accounts.size ==1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }
    }

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        // Load the orders of all folios as (folio, asset, order) rows
        launch {
            val folios = FolioButlerClient(Configuration.licenseKeyProperty.value).getFolios()
            fx { trades.addAll(folios.data.entries.flatMap { f -> f.value.orders.entries.map { Triple(f.key, it.key, it.value) } }) }
        }


        // Each state emitted by the strategy is mapped to the description text and to the two
        // status flags.
        bindFlow(this, descriptionProperty, strategy.state) { it.message }
        bindFlow(this, errorProperty, strategy.state) { it.status is StrategyStatus.Error }
        bindFlow(this, successProperty, strategy.state) { it.status == StrategyStatus.Success }
        // Disabling the pane also disables every child control while the connection is down.
        bindFlow(this, disableProperty(), ConnectionManager.connectedState) { !it }

        ConnectionManager.accounts.addListener(accountChangeListener)
        // The listener reacts only to later changes to the account list, so the same check runs
        // once here for the accounts already present.
        if(ConnectionManager.accounts.size ==1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }

        addTableView(trades, "grow, push, span 2, wrap") {
            // first is the folio key, shown as the account, second is the asset key and third is
            // the order. Null limit or stop prices display as "-".
            addColumn("Konto", { SimpleStringProperty(it.value.first)} )
            addColumn("Strategie", { SimpleIntegerProperty(it.value.third.strategy_id)} )
            addColumn("Asset", { SimpleStringProperty(it.value.second)} )
            addColumn("Size", { SimpleStringProperty(it.value.third.amount.toString())} )
            addColumn("Type", { SimpleStringProperty(it.value.third.ordertype)} )
            addColumn("LmtPrice", { SimpleStringProperty(it.value.third.limitPrice?.toString() ?:"-")} )
            addColumn("SptPrice", { SimpleStringProperty(it.value.third.stopPrice?.toString() ?:"-")} )
        }

        addSeparator("growx, span 2, wrap")



        addMigPane("fill, ins 0", "[][grow, push]", span = "growx, span 2, wrap") {

            addLabel("Konto")
            addComboBox(ConnectionManager.accounts, "wrap") {
                promptText = "Account auswählen"
                valueProperty().bindBidirectional(accountIdProperty)
            }

            addCheckBox("Order an die Börse übermitteln", wrap = "wrap") {
                selectedProperty().bindBidirectional(transmitProperty)
            }

            addButton("Order platzieren", span = "gap top 10, span 2, split 2") {
                setOnAction {
                    // The flag is set before launching, so the button is disabled at once and a
                    // second click cannot start a parallel placement.
                    runningProperty.value = true
                    launch {
                        try {
                            strategy.placeOrder(Configuration.licenseKeyProperty.value, accountIdProperty.get(), transmitProperty.get())
                        } finally {
                            // The finally block clears the flag whether placement succeeds or
                            // throws.
                            fx { runningProperty.value=false }
                        }
                    }
                }
                // trades is a dependency, so the button enables once the async load adds rows. For
                // example, with running false, three rows and no account selected, it stays
                // disabled until an account is chosen.
                disableProperty().bind(Bindings.createBooleanBinding({ runningProperty.value || trades.isEmpty() || accountIdProperty.value == null }, runningProperty, trades, accountIdProperty))
            }
        }

        addSeparator("growx, span 2, wrap")

        addLabel(span = "span 2, wrap") {
            styleClass.add("description")
            textProperty().bind(descriptionProperty)
        }


        addRegion("growy, pushy")
    }

    override fun dispose() {
        ConnectionManager.accounts.removeListener(accountChangeListener)
        // Cancelling the scope stops the folio load, the flow bindings and any placement still
        // running.
        cancel()
    }
}
