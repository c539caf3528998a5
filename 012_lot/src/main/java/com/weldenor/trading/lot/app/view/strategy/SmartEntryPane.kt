/*
 * Builds a JavaFX form for placing four single-leg option orders (long put, long call, short put,
 * short call) through one SmartEntryStrategy. Strategy state arrives as a flow and is copied into
 * JavaFX properties and two observable option lists. A change to either list or to a leg's target
 * price asks the strategy to re-select that leg's strike, and the chosen strike comes back through
 * the same state flow. Each leg's button launches placeOrder with the field values. The connection
 * state enables the pane and starts or stops the strategy's subscription, and dispose detaches the
 * account listener and cancels every coroutine the pane launched.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.converter.DurationStringConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.business.strategy.SmartEntryStrategy
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow

import java.util.ArrayList
import java.util.concurrent.Callable

import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.util.converter.NumberStringConverter

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tbee.javafx.scene.layout.MigPane

/**
 * The pane is its own coroutine scope. SupervisorJob keeps one failed child, such as a rejected
 * order, from cancelling the state collectors, and Dispatchers.Default runs launched blocks off
 * the JavaFX thread.
 */
class SmartEntryPane : MigPane("fill"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {
    /**
     * Each pane owns its own strategy instance, so state, subscriptions and orders are never
     * shared between panes.
     */
    private val strategy = SmartEntryStrategy()

    /**
     * These four properties are fed by bindFlow in init, each mapping one field or condition of
     * strategy.state.
     */
    private val runningProperty = SimpleBooleanProperty(false)
    private val descriptionProperty = SimpleStringProperty()
    private val errorProperty = SimpleBooleanProperty(false)
    private val spxPriceProperty = SimpleObjectProperty<XBigNum>()

    /**
     * Both lists are refreshed only when the strategy's list differs, so their invalidation
     * listeners fire only on a real change of available options.
     */
    private val puts = FXCollections.observableList<Option>(ArrayList())
    private val calls = FXCollections.observableList<Option>(ArrayList())

    private val accountIdProperty = SimpleStringProperty()
    private val transmitProperty = SimpleBooleanProperty(false)

    /**
     * Each leg keeps the selected Option, the price text shown for it, a target price and a
     * quantity; the short legs also keep TP, SL limit, SL market and a time exit. Defaults are a
     * target of 0.05 for long legs and 1.5 for short legs, 0.6 for TP and SL limit, and 0.7 for SL
     * market.
     */
    private val longPutStrike = SimpleObjectProperty<Option>()
    private val longPutStrikePrice = SimpleStringProperty()
    private val targetPriceLongPut = SimpleDoubleProperty(0.05)
    private val quantitiyLongPut = SimpleIntegerProperty(1)
    private val longCallStrike = SimpleObjectProperty<Option>()
    private val longCallStrikePrice = SimpleStringProperty()
    private val targetPriceLongCall = SimpleDoubleProperty(0.05)
    private val quantityLongCall = SimpleIntegerProperty(1)
    private val shortPutStrike = SimpleObjectProperty<Option>()
    private val shortPutStrikePrice = SimpleStringProperty()
    private val targetPriceShortPut = SimpleDoubleProperty(1.5)
    private val quantityShortPut = SimpleIntegerProperty(1)
    private val tpShortPut = SimpleDoubleProperty(0.6)
    private val slShortPut = SimpleDoubleProperty(0.6)
    private val slHardShortPut = SimpleDoubleProperty(0.7)
    /**
     * The time exit is nullable and goes to placeOrder unchanged; Kotlin's Duration.parse reads
     * "1h" as one hour.
     */
    private val timeExitShortPut = SimpleObjectProperty<Duration?>(Duration.parse("1h"))
    private val shortCallStrike = SimpleObjectProperty<Option>()
    private val shortCallStrikePrice = SimpleStringProperty()
    private val targetPriceShortCall = SimpleDoubleProperty(1.5)
    private val quantityShortCall = SimpleIntegerProperty(1)
    private val tpShortCall = SimpleDoubleProperty(0.6)
    private val slShortCall = SimpleDoubleProperty(0.6)
    private val slHardShortCall = SimpleDoubleProperty(0.7)
    private val timeExitShortCall = SimpleObjectProperty<Duration?>(Duration.parse("1h"))

    /**
     * Picks the account automatically only when exactly one exists. With zero or several accounts
     * the current choice is left alone. The listener is held in a field so dispose can remove this
     * same instance.
     */
    private val accountChangeListener = InvalidationListener {
        if (ConnectionManager.accounts.size == 1)
            accountIdProperty.value = ConnectionManager.accounts.first()
    }

    init {
        // Running means the status equals Running, while error is matched by type, so any Error
        // status turns on the error style.
        bindFlow(runningProperty, strategy.state) { it.status == StrategyStatus.Running }
        bindFlow(descriptionProperty, strategy.state) { it.message }
        bindFlow(errorProperty, strategy.state) { it.status is StrategyStatus.Error }
        bindFlow(spxPriceProperty, strategy.state) { it.spxPrice }

        // Strike selections and option lists come from the same state flow, but here they are
        // handled by hand rather than through bindFlow.
        launch {
            strategy.state.collect {
                // The scope runs on Dispatchers.Default, so this block switches to the JavaFX
                // thread before it touches lists and properties that the UI reads.
                withContext(Dispatchers.JavaFx) {
                    // Without this comparison every state emission would call setAll and fire the
                    // puts listener below, restarting both put strike subscriptions even when
                    // nothing changed.
                    if (it.puts != puts.toList())
                        puts.setAll(it.puts)
                    if (it.calls != calls.toList())
                        calls.setAll(it.calls)

                    // A null selection in the state leaves the last shown strike and price in
                    // place, so this collector never clears a selection.
                    it.longPutStrike?.let { selection ->
                        longPutStrike.value = selection.option
                        longPutStrikePrice.value = selection.priceDisplay
                    }

                    it.longCallStrike?.let { selection ->
                        longCallStrike.value = selection.option
                        longCallStrikePrice.value = selection.priceDisplay
                    }

                    it.shortPutStrike?.let { selection ->
                        shortPutStrike.value = selection.option
                        shortPutStrikePrice.value = selection.priceDisplay
                    }

                    it.shortCallStrike?.let { selection ->
                        shortCallStrike.value = selection.option
                        shortCallStrikePrice.value = selection.priceDisplay
                    }
                }
            }
        }

        // The whole pane is disabled while there is no connection.
        bindFlow(disableProperty(), ConnectionManager.connectedState) { !it }

        launch {
            ConnectionManager.connectedState.collect {
                // Each connected emission starts the strategy's subscription with this pane as its
                // scope, and each disconnected emission stops it.
                if (it) strategy.startSubscription(this@SmartEntryPane) else strategy.stopSubscription()
            }
        }

        // The listener reacts only to later changes, so the current account list is checked once
        // here as well.
        ConnectionManager.accounts.addListener(accountChangeListener)
        if (ConnectionManager.accounts.size == 1)
            accountIdProperty.value = ConnectionManager.accounts.first()

        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        // When the put list changes, both put legs are re-selected against the new options, each
        // with its own target price turned into XBigNum.
        puts.addListener(InvalidationListener {
            strategy.restartStrikeSubscription(SmartEntryStrategy.StrikeType.LONG_PUT, targetPriceLongPut.value.toXBigNum())
            strategy.restartStrikeSubscription(SmartEntryStrategy.StrikeType.SHORT_PUT, targetPriceShortPut.value.toXBigNum())
        })

        // A target edit restarts only its own leg. Typing 0.10 into the long-put target changes
        // targetPriceLongPut from 0.05 to 0.10 and calls restartStrikeSubscription(LONG_PUT,
        // 0.10), while the short put keeps its 1.5 target.
        targetPriceLongPut.addListener { _, _, _ ->
            strategy.restartStrikeSubscription(SmartEntryStrategy.StrikeType.LONG_PUT, targetPriceLongPut.value.toXBigNum())
        }

        targetPriceShortPut.addListener { _, _, _ ->
            strategy.restartStrikeSubscription(SmartEntryStrategy.StrikeType.SHORT_PUT, targetPriceShortPut.value.toXBigNum())
        }

        calls.addListener(InvalidationListener {
            strategy.restartStrikeSubscription(SmartEntryStrategy.StrikeType.LONG_CALL, targetPriceLongCall.value.toXBigNum())
            strategy.restartStrikeSubscription(SmartEntryStrategy.StrikeType.SHORT_CALL, targetPriceShortCall.value.toXBigNum())
        })

        targetPriceLongCall.addListener { _, _, _ ->
            strategy.restartStrikeSubscription(SmartEntryStrategy.StrikeType.LONG_CALL, targetPriceLongCall.value.toXBigNum())
        }

        targetPriceShortCall.addListener { _, _, _ ->
            strategy.restartStrikeSubscription(SmartEntryStrategy.StrikeType.SHORT_CALL, targetPriceShortCall.value.toXBigNum())
        }

        addLabel("Smart Entry", "span 2, wrap") {
            styleClass += "heading1"
        }

        // The combo box and the auto-selection listener share accountIdProperty through the
        // two-way binding, so both write the one value that the order buttons read.
        addMigPane("fill, ins 0", "[][grow, push]", null, "growx, span 2, wrap") {
            addLabel("Konto")
            addComboBox(ConnectionManager.accounts, "wrap") {
                promptText = "Account auswählen"
                valueProperty().bindBidirectional(accountIdProperty)
            }
            // The checkbox value goes to placeOrder as transmit.
            addCheckBox("Order an die Börse übermitteln", null, "wrap") {
                selectedProperty().bindBidirectional(transmitProperty)
            }
        }

        addSeparator("growx, span 2, wrap")

        // This column has no wrap constraint, so the long-call column is placed beside it; the
        // long-call column's wrap then starts a new row.
        addMigPane("ins 0") {
            addLabel("Long Put", "wrap")
            addLabel("Zielpreis")
            addTextField(null, null, "wrap") {
                // NumberStringConverter parses the typed text into the double property, and
                // property changes are formatted back into the field.
                textProperty().bindBidirectional(targetPriceLongPut, NumberStringConverter())
            }
            addLabel("Anzahl")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(quantitiyLongPut, NumberStringConverter())
            }
            addLabel("Strike")
            addLabel(null, "wrap") {
                // longPutStrike is passed as the dependency, so the label recomputes whenever the
                // selected option changes. A null option gives null text.
                textProperty().bind(Bindings.createStringBinding(Callable { longPutStrike.value?.symbol } , longPutStrike))
            }
            addLabel("Preis")
            addLabel(null, "wrap") {
                textProperty().bind(longPutStrikePrice)
            }
            addButton("Long Put platzieren", null, "wrap") {
                setOnAction {
                    // The order runs in the pane's scope, so the field values are read when the
                    // coroutine starts. Long legs send null for TP, both stop losses and the time
                    // exit.
                    launch {
                        strategy.placeOrder(
                            direction = Direction.LONG,
                            quantity = quantitiyLongPut.value,
                            strike = longPutStrike.value,
                            target = targetPriceLongPut.value,
                            tp = null,
                            slLimit = null,
                            slHard = null,
                            timeExit = null,
                            account = accountIdProperty.value,
                            transmit = transmitProperty.value
                        )
                    }
                }
                // The button stays disabled until both a strike and an account are set.
                disableProperty().bind(longPutStrike.isNull.or(accountIdProperty.isNull))
            }
        }

        addMigPane("ins 0", null, null, "wrap") {
            addLabel("Long Call", "wrap")
            addLabel("Zielpreis")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(targetPriceLongCall, NumberStringConverter())
            }
            addLabel("Anzahl")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(quantityLongCall, NumberStringConverter())
            }
            addLabel("Kontrakt")
            addLabel(null, "wrap") {
                textProperty().bind(Bindings.createStringBinding(Callable { longCallStrike.value?.symbol } , longCallStrike))
            }
            addLabel("Preis")
            addLabel(null, "wrap") {
                textProperty().bind(longCallStrikePrice)
            }
            addButton("Long Call platzieren", null, "wrap") {
                setOnAction {
                    launch {
                        strategy.placeOrder(
                            direction = Direction.LONG,
                            quantity = quantityLongCall.value,
                            strike = longCallStrike.value,
                            target = targetPriceLongCall.value,
                            tp = null,
                            slLimit = null,
                            slHard = null,
                            timeExit = null,
                            account = accountIdProperty.value,
                            transmit = transmitProperty.value
                        )
                    }
                }
                // Enabled only when a long call strike and an account are both present.
                disableProperty().bind(longCallStrike.isNull.or(accountIdProperty.isNull))
            }
        }

        addSeparator("growx, span 2, wrap")

        // Short-put exit settings (TP, SL limit, SL market, time exit) come first, then a
        // separator, then the entry fields shared with the long layout.
        addMigPane("ins 0") {
            addLabel("Bullish - Short Put", "wrap")
            addLabel("TP")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(tpShortPut, NumberStringConverter())
            }
            addLabel("SL Limit")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(slShortPut, NumberStringConverter())
            }
            addLabel("SL Market")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(slHardShortPut, NumberStringConverter())
            }
            addLabel("Time-Exit")
            addTextField(null, null, "wrap") {
                // DurationStringConverter converts between the field text and the nullable
                // Duration in timeExitShortPut.
                textProperty().bindBidirectional(timeExitShortPut, DurationStringConverter())
            }
            addSeparator("growx, span 2, wrap")
            addLabel("Zielpreis")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(targetPriceShortPut, NumberStringConverter())
            }
            addLabel("Anzahl")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(quantityShortPut, NumberStringConverter())
            }
            addLabel("Kontrakt")
            addLabel(null, "wrap") {
                textProperty().bind(Bindings.createStringBinding(Callable { shortPutStrike.value?.symbol } , shortPutStrike))
            }
            addLabel("Preis")
            addLabel(null, "wrap") {
                textProperty().bind(shortPutStrikePrice)
            }
            addButton("Short Put platzieren", null, "wrap") {
                // The bullish short put uses the "long" style class, while the bearish short call
                // below uses "short".
                styleClass += "long"
                setOnAction {
                    launch {
                        // Unlike the long legs, short legs pass their TP, SL limit, SL market and
                        // time exit along with the entry values.
                        strategy.placeOrder(
                            direction = Direction.SHORT,
                            quantity = quantityShortPut.value,
                            strike = shortPutStrike.value,
                            target = targetPriceShortPut.value,
                            tp = tpShortPut.value,
                            slLimit = slShortPut.value,
                            slHard = slHardShortPut.value,
                            timeExit = timeExitShortPut.value,
                            account = accountIdProperty.value,
                            transmit = transmitProperty.value
                        )
                    }
                }
                // Enabled only when a short put strike and an account are both present.
                disableProperty().bind(shortPutStrike.isNull.or(accountIdProperty.isNull))
            }
        }

        addMigPane("ins 0", null, null, "wrap") {
            addLabel("Bearish - Short Call", "wrap")
            addLabel("TP")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(tpShortCall, NumberStringConverter())
            }
            addLabel("SL Limit")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(slShortCall, NumberStringConverter())
            }
            addLabel("SL Market")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(slHardShortCall, NumberStringConverter())
            }
            addLabel("Time-Exit")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(timeExitShortCall, DurationStringConverter())
            }
            addSeparator("growx, span 2, wrap")
            addLabel("Zielpreis")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(targetPriceShortCall, NumberStringConverter())
            }
            addLabel("Anzahl")
            addTextField(null, null, "wrap") {
                textProperty().bindBidirectional(quantityShortCall, NumberStringConverter())
            }
            addLabel("Kontrakt")
            addLabel(null, "wrap") {
                textProperty().bind(Bindings.createStringBinding(Callable { shortCallStrike.value?.symbol } , shortCallStrike))
            }
            addLabel("Preis")
            addLabel(null, "wrap") {
                textProperty().bind(shortCallStrikePrice)
            }
            // This button is the last cell of the column, so it has no wrap constraint.
            addButton("Short Call platzieren") {
                styleClass += "short"
                setOnAction {
                    launch {
                        strategy.placeOrder(
                            direction = Direction.SHORT,
                            quantity = quantityShortCall.value,
                            strike = shortCallStrike.value,
                            target = targetPriceShortCall.value,
                            tp = tpShortCall.value,
                            slLimit = slShortCall.value,
                            slHard = slHardShortCall.value,
                            timeExit = timeExitShortCall.value,
                            account = accountIdProperty.value,
                            transmit = transmitProperty.value
                        )
                    }
                }
                // Enabled only when a short call strike and an account are both present.
                disableProperty().bind(shortCallStrike.isNull.or(accountIdProperty.isNull))
            }
        }

        // The label is kept in a local value so the error listener below can change its
        // pseudo-class.
        val description = addLabel(null, "span 2, wrap") {
            styleClass += "description"
            textProperty().bind(descriptionProperty)
        }

        // The growing region takes the spare height, which keeps the form at the top.
        addRegion("growy, pushy")

        // The description is styled as an error only while the strategy status is an Error.
        errorProperty.addListener { _, _, newValue ->
            description.pseudoClassStateChanged(errorPClass, newValue)
        }
    }

    override fun dispose() {
        // The accounts list belongs to ConnectionManager and can outlive this pane, so the
        // listener is removed here rather than left holding onto the pane.
        ConnectionManager.accounts.removeListener(accountChangeListener)
        // Cancelling the scope ends the state and connection collectors along with any order
        // coroutine still running.
        cancel()
    }
}
