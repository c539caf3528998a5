/*
 * Builds a form for placing four kinds of option orders, where every shown value comes from the
 * controller's state flow and every edit goes back through a controller setter. Each control maps
 * one field of the state, drops repeats with distinctUntilChanged and turns the result into a
 * JavaFX property. Editable controls also get a write-back lambda that assigns the matching
 * controller property. The view is its own coroutine scope on the Main dispatcher, so the
 * indicator coroutines it launches end when dispose cancels that scope. A listener on the shared
 * account list selects the account whenever exactly one exists.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotTextField
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.toProperty
import javafx.beans.InvalidationListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane

/**
 * The pane's "fill" constraint lets its grid take all available space. The scope is built on a
 * SupervisorJob, so a failing child coroutine does not cancel its siblings or the scope itself.
 */
class SmartEntryView : MigPane("fill"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main + catchWithLogging()),
    CloseableView {
    /**
     * Hands the controller this scope's own Job. The !! cannot fail because the context was built
     * with a SupervisorJob, and cancel() in dispose acts on this same Job.
     */
    private val ctrl: SmartEntryController = SmartEntryController(coroutineContext.get(Job.Key)!!)
    private val state = ctrl.state
    /**
     * Runs on any change of the shared account list but only sets the account when exactly one
     * remains. With zero or several accounts the current choice stays: going from two accounts to
     * one selects the survivor, and going from one to two keeps it.
     */
    private val accountChangeListener = InvalidationListener {
        if (ConnectionManager.accounts.size == 1) {
            ctrl.accountId = ConnectionManager.accounts.first()
        }
    }

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"
        // Disables the whole form until the state reports isReady. JavaFX disables children along
        // with the parent, so each control's own disable binding only takes effect once this is
        // false.
        disableProperty().bind(state.map { !it.isReady }.distinctUntilChanged().toProperty())
        ConnectionManager.accounts.addListener(accountChangeListener)
        // The listener only reacts to later changes, so the same single-account check also runs
        // once here for the list as it is now.
        if (ConnectionManager.accounts.size == 1) {
            ctrl.accountId = ConnectionManager.accounts.first() // Select first and only account by default.
        }
        addLabel("Smart Entry", "span 2, wrap") {
            styleClass += "heading1"
        }
        addSeparator("growx, span 2, wrap")
        addLabel("Handelsinstrument: SPX", "span 2, wrap")
        addSeparator("growx, span 2, wrap")
        // A nested pane with a label column and a growing column; its own constraint makes it span
        // both outer columns.
        addMigPane("fill, ins 0", "[][grow, push]", colSpec = "growx, span 2, wrap") {
            // Account chooser.
            addLabel("Konto")
            addComboBox(ConnectionManager.accounts, "wrap") {
                promptText = "Account auswählen"
                // Two-way binding: a state change moves the selection, and a user selection runs
                // the lambda that writes ctrl.accountId. distinctUntilChanged keeps an unchanged
                // id from being pushed to the combo again.
                valueProperty().bindBidirectional(
                        state.map { it.accountId }.distinctUntilChanged().toProperty { ctrl.accountId = it })
            }

            // Transmit checkbox
            addCheckBox("Order an die Börse übermitteln", colCc = "wrap") {
                // Same two-way pattern as the account chooser, writing ctrl.transmit when the user
                // toggles the box.
                selectedProperty().bindBidirectional(
                        state.map { it.transmit }.distinctUntilChanged().toProperty { ctrl.transmit = it })
            }
        }

        // The Long Put pane is added without wrap and the Long Call pane with wrap, so the two sit
        // side by side in one row. The short put and short call panes below are paired the same
        // way.
        addSeparator("growx, span 2, wrap")
        // Long Put.
        addMigPane("ins 0") {
            addLabel("Long Put", "wrap")
            addLabel("Zielpreis")
            // Target price is a required field: if the edit yields no converted value, nothing is
            // forwarded and only its validity is reported.
            addBoundLotField(
                "targetPriceLongPut",
                state.map { it.targetPriceLongPut },
                LotConverter.Companion.DOUBLE
            ) { ctrl.targetPriceLongPut = it }
            addLabel("Anzahl")
            addBoundLotField(
                "quantityLongPut",
                state.map { it.quantityLongPut },
                LotConverter.Companion.INT
            ) { ctrl.quantityLongPut = it }
            addLabel("Kontrakt")
            // Contract and price are display-only labels; they change only when the state emits a
            // new value.
            addLabel(null, "wrap") { textProperty().bind(state.map { it.contractLongPut }.distinctUntilChanged().toProperty()) }
            addLabel("Preis")
            addLabel(null, "wrap") { textProperty().bind(state.map { it.priceLongPut }.distinctUntilChanged().toProperty()) }
            // The click only calls the controller; whether the button is usable depends on
            // placeLongPutEnabled from the state.
            addButton("Long Put platzieren", colCc = "wrap") {
                setOnAction { ctrl.placeLongPut() }
                disableProperty().bind(state.map { !it.placeLongPutEnabled }.distinctUntilChanged().toProperty())
            }
        }

        // Long Call.
        addMigPane("ins 0", colSpec = "wrap") {
            addLabel("Long Call", "wrap")
            addLabel("Zielpreis")
            addBoundLotField(
                "targetPriceLongCall",
                state.map { it.targetPriceLongCall },
                LotConverter.Companion.DOUBLE
            ) { ctrl.targetPriceLongCall = it }
            addLabel("Anzahl")
            addBoundLotField(
                "quantityLongCall",
                state.map { it.quantityLongCall },
                LotConverter.Companion.INT
            ) { ctrl.quantityLongCall = it }
            addLabel("Kontrakt")
            addLabel(null, "wrap") { textProperty().bind(state.map { it.contractLongCall }.distinctUntilChanged().toProperty()) }
            addLabel("Preis")
            addLabel(null, "wrap") { textProperty().bind(state.map { it.priceLongCall }.distinctUntilChanged().toProperty()) }
            addButton("Long Call platzieren", colCc = "wrap") {
                setOnAction { ctrl.placeLongCall() }
                disableProperty().bind(state.map { !it.placeLongCallEnabled }.distinctUntilChanged().toProperty())
            }
        }

        addSeparator("growx, span 2, wrap")
        // Bullish position.
        addMigPane("ins 0") {
            addLabel("Bullish - Short Put", "wrap")
            addLabel("TP")
            // TP, both stop levels and the time exit are optional. A field with no errors passes
            // its value to the controller even when that value is null, unlike the required
            // fields.
            addBoundNullableLotField(
                "tpShortPut",
                state.map { it.tpShortPut },
                LotConverter.Companion.DOUBLE
            ) { ctrl.tpShortPut = it }
            addLabel("SL Limit")
            addBoundNullableLotField(
                "slShortPut",
                state.map { it.slShortPut },
                LotConverter.Companion.DOUBLE
            ) { ctrl.slShortPut = it }
            addLabel("SL Market")
            addBoundNullableLotField(
                "slHardShortPut",
                state.map { it.slHardShortPut },
                LotConverter.Companion.DOUBLE
            ) { ctrl.slHardShortPut = it }
            addLabel("Time-Exit")
            addBoundNullableLotField(
                "timeExitShortPut",
                state.map { it.timeExitShortPut },
                DurationConverter
            ) { ctrl.timeExitShortPut = it }
            addSeparator("growx, span 2, wrap")
            addLabel("Zielpreis")
            // colCc is empty, so no wrap follows and the tolerance label and field share the
            // target price's row.
            addBoundLotField(
                "targetPriceShortPut",
                state.map { it.targetPriceShortPut },
                LotConverter.Companion.DOUBLE,
                colCc = ""
            ) { ctrl.targetPriceShortPut = it }
            addLabel("Toleranz")
            addBoundNullableLotField(
                "maxDeviationShortPut",
                state.map { it.maxDeviationShortPut },
                LotConverter.Companion.DOUBLE
            ) { ctrl.maxDeviationShortPut = it }
            addLabel("Anzahl")
            addBoundLotField(
                "quantityShortPut",
                state.map { it.quantityShortPut },
                LotConverter.Companion.INT
            ) { ctrl.quantityShortPut = it }
            addLabel("Kontrakt")
            addLabel(null, "wrap") {
                textProperty().bind(state.map { it.contractShortPut }.distinctUntilChanged().toProperty())
                // launch resolves to the view's scope because the label is not a CoroutineScope.
                // collectLatest cancels the previous block on each new emission. With true, the
                // class is added and the block suspends until it is cancelled. For example, true
                // then false: the false cancels the waiting block, its finally removes the class,
                // and the new block does nothing. A repeated true removes the class and adds it
                // again, so it appears only once.
                launch {
                    ctrl.contractShortPutUpdates.collectLatest {
                        if (it) {
                            styleClass += "workingIndicator"
                            try {
                                awaitCancellation()
                            } finally {
                                styleClass -= "workingIndicator"
                            }
                        }
                    }
                }
            }
            addLabel("Preis")
            addLabel(null, "wrap") { textProperty().bind(state.map { it.priceShortPut }.distinctUntilChanged().toProperty()) }
            addButton("Short Put platzieren", colCc = "wrap") {
                styleClass += "long"
                setOnAction { ctrl.placeShortPut() }
                disableProperty().bind(state.map { !it.placeShortPutEnabled }.distinctUntilChanged().toProperty())
            }
        }

        // Bearish position.
        addMigPane("ins 0", colSpec = "wrap") {
            addLabel("Bearish - Short Call", "wrap")
            addLabel("TP")
            addBoundNullableLotField(
                "tpShortCall",
                state.map { it.tpShortCall },
                LotConverter.Companion.DOUBLE
            ) { ctrl.tpShortCall = it }
            addLabel("SL Limit")
            addBoundNullableLotField(
                "slShortCall",
                state.map { it.slShortCall },
                LotConverter.Companion.DOUBLE
            ) { ctrl.slShortCall = it }
            addLabel("SL Market")
            addBoundNullableLotField(
                "slHardShortCall",
                state.map { it.slHardShortCall },
                LotConverter.Companion.DOUBLE
            ) { ctrl.slHardShortCall = it }
            addLabel("Time-Exit")
            addBoundNullableLotField(
                "timeExitShortCall",
                state.map { it.timeExitShortCall },
                DurationConverter
            ) { ctrl.timeExitShortCall = it }
            addSeparator("growx, span 2, wrap")
            addLabel("Zielpreis")
            addBoundLotField(
                "targetPriceShortCall",
                state.map { it.targetPriceShortCall },
                LotConverter.Companion.DOUBLE,
                colCc = ""
            ) { ctrl.targetPriceShortCall = it }
            addLabel("Toleranz")
            addBoundNullableLotField(
                "maxDeviationShortCall",
                state.map { it.maxDeviationShortCall },
                LotConverter.Companion.DOUBLE
            ) { ctrl.maxDeviationShortCall = it }
            addLabel("Anzahl")
            addBoundLotField(
                "quantityShortCall",
                state.map { it.quantityShortCall },
                LotConverter.Companion.INT
            ) { ctrl.quantityShortCall = it }
            addLabel("Kontrakt")
            addLabel(null, "wrap") {
                textProperty().bind(state.map { it.contractShortCall }.distinctUntilChanged().toProperty())
                // Same indicator logic as the short put contract label, driven by
                // contractShortCallUpdates.
                launch {
                    ctrl.contractShortCallUpdates.collectLatest {
                        if (it) {
                            styleClass += "workingIndicator"
                            try {
                                awaitCancellation()
                            } finally {
                                styleClass -= "workingIndicator"
                            }
                        }
                    }
                }
            }
            addLabel("Preis")
            addLabel(null, "wrap") { textProperty().bind(state.map { it.priceShortCall }.distinctUntilChanged().toProperty()) }
            addButton("Short Call platzieren") {
                styleClass += "short"
                setOnAction { ctrl.placeShortCall() }
                disableProperty().bind(state.map { !it.placeShortCallEnabled }.distinctUntilChanged().toProperty())
            }
        }
        addSeparator("growx, span 2, wrap")
        // Only this first description label is kept in a variable, so only it gets the working
        // indicator. The second label shows the same text at the bottom.
        val description = addLabel(null, "span 2, wrap") {
            styleClass += "description"
            textProperty().bind(state.map { it.desc }.distinctUntilChanged().toProperty())
        }
        // Grows and pushes vertically, moving the following label to the bottom edge of the form.
        addRegion("growy, pushy, wrap")
        addLabel(null, "span 2") {
            styleClass += "description"
            textProperty().bind(state.map { it.desc }.distinctUntilChanged().toProperty())
        }

        // Show a working indicator on the description while it is being updated.
        launch {
            // Same cancel-on-next-emission pattern as the contract labels. The class stays while
            // the last emission is true, and the finally block removes it on the next emission or
            // when dispose cancels the scope.
            ctrl.descriptionUpdates.collectLatest {
                if (it) {
                    description.styleClass += "workingIndicator"
                    try {
                        awaitCancellation()
                    } finally {
                        description.styleClass -= "workingIndicator"
                    }
                }
            }
        }
    }

    /**
     * Wires a non-nullable text field to one state field and one controller setter. The name is
     * the key this field's validity is reported under, so each call site passes its own.
     */
    private fun <T> MigPane.addBoundLotField(
        name: String,
        value: Flow<T>,
        converter: LotConverter<T>,
        colCc: String = "wrap",
        onUpdate: (T) -> Unit,
    ): LotTextField<T> {
        // Equal consecutive values produce no new field state, so the field only receives a new
        // value when the state field actually changes.
        return addLotTextField(value.distinctUntilChanged().map { LotTextFieldState(it) }, {
            // Validity is reported on every callback, whether or not a value is then forwarded.
            ctrl.setFieldValidity(name, it.fieldErrors.isEmpty())
            // A null convertedValue means the edit produced no value; the setter is then not
            // called, and the controller keeps whatever it had before.
            it.convertedValue?.let {
                onUpdate(it)
            }
        }, converter, colCc = colCc)
    }

    /**
     * Variant for optional fields, whose converter can yield null as a valid result.
     */
    private fun <T> MigPane.addBoundNullableLotField(
        name: String,
        value: Flow<T?>,
        converter: LotConverter<T?>,
        colCc: String = "wrap",
        onUpdate: (T?) -> Unit,
    ): LotTextField<T?> {
        return addLotTextField(value.distinctUntilChanged().map { LotTextFieldState(it) }, {
            ctrl.setFieldValidity(name, it.fieldErrors.isEmpty())
            // Gated on errors rather than on null, so a valid empty field forwards null while an
            // invalid entry forwards nothing.
            if (it.fieldErrors.isEmpty()) {
                onUpdate(it.convertedValue)
            }
        }, converter, colCc = colCc)
    }

    /**
     * Must be called when the view closes, because the listener lives on a shared object and the
     * scope's coroutines keep running until cancelled.
     */
    override fun dispose() {
        // ConnectionManager is a shared object; without this removal its list would keep calling
        // the listener and keep the view and controller reachable after closing.
        ConnectionManager.accounts.removeListener(accountChangeListener)
        // Cancels the scope's Job, ending every coroutine launched here. The indicator coroutines'
        // finally blocks run and remove their style class.
        cancel()
    }
}
