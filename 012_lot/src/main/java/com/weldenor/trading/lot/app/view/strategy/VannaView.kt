/*
 * Builds a JavaFX form for an SPX option trade: account, quantity, long and short legs, dealer
 * zone, price-index thresholds, start and cancel buttons, and a read-only readout of the chosen
 * contracts. Data flows one way out of the controller's `state` flow: each control binds to a
 * mapped, de-duplicated slice of it. Edits flow back only through `ctrl` setters and
 * `ctrl.setFieldValidity`, never by changing `state` directly. The view is itself a coroutine
 * scope built on a SupervisorJob, and that Job is also handed to the controller. `dispose()` must
 * be called when the view goes away, to unregister the account listener and cancel the scope.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotTextField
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
import javafx.collections.FXCollections
import javafx.util.StringConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.tbee.javafx.scene.layout.MigPane

/**
 * A MigPane laid out with "fill" that also acts as its own coroutine scope. It runs on
 * Dispatchers.Default, and `catchWithLogging()` is placed in the context. A SupervisorJob keeps
 * one failed child coroutine from cancelling the others.
 */
class VannaView : MigPane("fill"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
    CloseableView {

    /**
     * Passes the view's own Job to the controller, so the `cancel()` in `dispose()` cancels the
     * same Job the controller was given. The `!!` cannot fail here, because the delegated scope
     * was built with a SupervisorJob.
     */
    private val ctrl = VannaController(coroutineContext[Job]!!)

    /**
     * Read once and reused. Every binding below maps a slice of this one flow.
     */
    private val state = ctrl.state

    // Preselects the account when exactly one is available
    private val accountChangeListener = InvalidationListener {
        // With several accounts, or none, the current selection is left untouched and the user
        // must pick one.
        if (ConnectionManager.accounts.size == 1) {
            ctrl.accountId = ConnectionManager.accounts.first()
        }
    }

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        // Disables the whole form at once. `distinctUntilChanged` keeps state updates that touch
        // other fields from pushing the same boolean again.
        disableProperty().bind(state.map { it.disabled }.distinctUntilChanged().toProperty())

        // Both flows feed several bindings further down. The long price fields use `withLongFlow`
        // and each input group uses `taskRunningFlow`, so both are built once here.
        val withLongFlow = state.map { it.withLong }.distinctUntilChanged()
        val taskRunningFlow = state.map { it.taskRunning }.distinctUntilChanged()

        // ConnectionManager is a shared object that would keep this listener, and so this view,
        // reachable. That is why `dispose()` removes it again.
        ConnectionManager.accounts.addListener(accountChangeListener)
        // An InvalidationListener only fires on later changes. This initial check covers accounts
        // that were already loaded when the view was created.
        if (ConnectionManager.accounts.size == 1) {
            ctrl.accountId = ConnectionManager.accounts.first()
        }

        addLabel("Vanna Trade", "wrap") {
            styleClass += "heading1"
        }

        addSeparator("growx, wrap")

        addLabel("Handelsinstrument: SPX", "wrap")

        addSeparator("growx, wrap")

        addMigPane("fill, ins 0", "[][grow, push]", sCc = "growx, wrap") {

            // Account and transmit settings are locked while a task runs. The same binding is
            // repeated on every input group below.
            disableProperty().bind(taskRunningFlow.toProperty())

            addLabel("Konto")

            addComboBox(ConnectionManager.accounts, "wrap") {
                promptText = "Account auswählen"
                // The lambda given to `toProperty` is the only path by which a selection reaches
                // the controller. The displayed value always comes back from `state.account`.
                valueProperty().bindBidirectional(
                    state
                        .map { it.account }
                        .distinctUntilChanged().toProperty { ctrl.accountId = it })
            }

            addCheckBox("Order an die Börse übermitteln", sCc = "wrap, span 2") {
                selectedProperty().bindBidirectional(
                    state.map { it.transmit }.distinctUntilChanged().toProperty { ctrl.transmit = it })
            }
        }

        addSeparator("growx, wrap")

        addMigPane("fill, ins 0", "[][grow, push]", sCc = "growx, wrap") {

            disableProperty().bind(taskRunningFlow.toProperty())

            addLabel("Anzahl")

            // Quantity is a required integer. If the text does not convert, validity is reported
            // under "quantity" and `ctrl.quantity` keeps its previous value, as `addBoundLotField`
            // shows.
            addBoundLotField(
                "quantity",
                state.map { it.quantity },
                LotConverter.INT
            ) {
                ctrl.quantity = it
            }
        }

        addSeparator("growx, wrap")

        addLabel("Long", "wrap") {
            styleClass += "heading2"
        }

        addCheckBox("Longs automatisch öffnen", sCc = "wrap") {

            disableProperty().bind(taskRunningFlow.toProperty())

            selectedProperty().bindBidirectional(withLongFlow.toProperty { ctrl.withLong = it })
        }
        addMigPane("fill, ins 0", "[grow 50][grow 50]", sCc = "growx, wrap") {

            disableProperty().bind(taskRunningFlow.toProperty())

            addMigPane("ins 0", "[][grow, push]", sCc = "growx") {
                addLabel("Long Put", "span 2, wrap")
                addLabel("Zielpreis")

                addBoundLotField(
                    "targetPriceLongPut",
                    state.map { it.targetPriceLongPut },
                    LotConverter.DOUBLE
                ) {

                    // Besides the group's `taskRunning` lock, each long field is also disabled
                    // whenever "Longs automatisch öffnen" is unchecked. The binding is made on the
                    // LotTextField that `addBoundLotField` returns.
                    ctrl.targetPriceLongPut = it
                }.disableProperty().bind(withLongFlow.map { !it }.toProperty())
                addLabel("max. Abw. %")
                addBoundLotField(
                    "maxDeviationLongPut",
                    state.map { it.maxDeviationLongPut },
                    LotConverter.DOUBLE
                ) {
                    ctrl.maxDeviationLongPut = it
                }.disableProperty().bind(withLongFlow.map { !it }.toProperty())
            }
            addMigPane("ins 0", "[][grow, push]", sCc = "growx") {
                addLabel("Long Call", "span 2, wrap")
                addLabel("Zielpreis")
                addBoundLotField(
                    "targetPriceLongCall",
                    state.map { it.targetPriceLongCall },
                    LotConverter.DOUBLE
                ) {

                    ctrl.targetPriceLongCall = it
                }.disableProperty().bind(withLongFlow.map { !it }.toProperty())
                addLabel("max. Abw. %")
                addBoundLotField(
                    "maxDeviationLongCall",
                    state.map { it.maxDeviationLongCall },
                    LotConverter.DOUBLE
                ) {
                    ctrl.maxDeviationLongCall = it
                }.disableProperty().bind(withLongFlow.map { !it }.toProperty())
            }
        }

        addSeparator("growx, wrap")

        addLabel("Short", "wrap") {
            styleClass += "heading2"
        }

        addMigPane("fill, ins 0", "[grow 50][grow 50]", sCc = "growx, wrap") {

            disableProperty().bind(taskRunningFlow.toProperty())

            addMigPane("ins 0", "[][grow, push]", sCc = "growx") {
                addLabel("Short Put", "span 2, wrap")
                addLabel("Zielpreis")
                addBoundLotField(
                    "targetPriceShortPut",
                    state.map { it.targetPriceShortPut },
                    LotConverter.DOUBLE
                ) {
                    ctrl.targetPriceShortPut = it
                }
                addLabel("max. Abw. %")
                addBoundLotField(
                    "maxDeviationShortPut",
                    state.map { it.maxDeviationShortPut },
                    LotConverter.DOUBLE
                ) {
                    ctrl.maxDeviationShortPut = it
                }
                addLabel("TP")
                // Take-profit and stop-loss are optional. Clearing a valid field sends null to the
                // controller, whereas the target-price fields above ignore an empty input.
                addBoundNullableLotField(
                    "tpShortPut",
                    state.map { it.tpShortPut },
                    LotConverter.DOUBLE
                ) {
                    ctrl.tpShortPut = it
                }
                addLabel("SL")
                addBoundNullableLotField(
                    "slShortPut",
                    state.map { it.slShortPut },
                    LotConverter.DOUBLE
                ) {
                    ctrl.slShortPut = it
                }
            }
            addMigPane("ins 0", "[][grow, push]", sCc = "growx") {
                addLabel("Short Call", "span 2, wrap")
                addLabel("Zielpreis")
                addBoundLotField(
                    "targetPriceShortCall",
                    state.map { it.targetPriceShortCall },
                    LotConverter.DOUBLE
                ) {
                    ctrl.targetPriceShortCall = it
                }
                addLabel("max. Abw. %")
                addBoundLotField(
                    "maxDeviationShortCall",
                    state.map { it.maxDeviationShortCall },
                    LotConverter.DOUBLE
                ) {
                    ctrl.maxDeviationShortCall = it
                }
                addLabel("TP")
                addBoundNullableLotField(
                    "tpShortCall",
                    state.map { it.tpShortCall },
                    LotConverter.DOUBLE
                ) {
                    ctrl.tpShortCall = it
                }
                addLabel("SL")
                addBoundNullableLotField(
                    "slShortCall",
                    state.map { it.slShortCall },
                    LotConverter.DOUBLE
                ) {
                    ctrl.slShortCall = it
                }
            }
        }

        addSeparator("growx, wrap")

        addLabel("Dealer", "wrap") {
            styleClass += "heading2"
        }
        addMigPane("fill, ins 0", "[][grow, push]", sCc = "growx, wrap") {

            disableProperty().bind(taskRunningFlow.toProperty())

            // Offers every Direction constant, in declaration order.
            val directions = FXCollections.observableArrayList(*Direction.entries.toTypedArray())
            addLabel("Zone")
            addComboBox(directions, "wrap") {
                // The combo box shows the enum constant's name. Text that matches no constant name
                // converts to null, and a null value is shown as an empty string.
                converter = object : StringConverter<Direction>() {
                    override fun toString(direction: Direction?): String = direction?.name ?: ""

                    override fun fromString(string: String?): Direction? =
                        Direction.entries.firstOrNull { it.name == string }
                }
                valueProperty().bindBidirectional(
                    state
                        .map { it.dealerZone }
                        .distinctUntilChanged()
                        .toProperty { ctrl.dealerZone = it })
            }
            addLabel("Beginn")
            // Zone start and end are optional doubles. An empty field clears them in the
            // controller.
            addBoundNullableLotField(
                "zoneStart",
                state.map { it.zoneStart },
                LotConverter.DOUBLE
            ) {
                ctrl.zoneStart = it
            }
            addLabel("Ende")
            addBoundNullableLotField(
                "zoneEnd",
                state.map { it.zoneEnd },
                LotConverter.DOUBLE
            ) {
                ctrl.zoneEnd = it
            }

            addLabel("Startzeit")
            // Start and end times use LOCAL_TIME_CONVERTER instead of a LotConverter constant, but
            // follow the same nullable path as the other optional fields.
            addBoundNullableLotField(
                "startTime",
                state.map { it.startTime },
                LOCAL_TIME_CONVERTER
            ) {
                ctrl.startTime = it
            }

            addLabel("Endzeit")
            addBoundNullableLotField(
                "endTime",
                state.map { it.endTime },
                LOCAL_TIME_CONVERTER
            ) {
                ctrl.endTime = it
            }
        }

        addSeparator("growx, wrap")

        addLabel("Preisindex", "wrap") {
            styleClass += "heading2"
        }

        addMigPane("fill, ins 0", "[][grow, push]", sCc = "growx, wrap") {

            disableProperty().bind(taskRunningFlow.toProperty())

            addLabel("Bar")
            // The bar size is fixed text here and cannot be edited from this form.
            addLabel("15sec", "wrap")
            addLabel("Period")
            // Period and SMA period are optional integers parsed with LotConverter.INT.
            addBoundNullableLotField(
                "piPeriod",
                state.map { it.piPeriod },
                LotConverter.INT
            ) {
                ctrl.piPeriod = it
            }

            addLabel("SMA Period")
            addBoundNullableLotField(
                "smaPeriod",
                state.map { it.smaPeriod },
                LotConverter.INT
            ) {
                ctrl.smaPeriod = it
            }
        }

        addMigPane("fill, ins 0", "[grow 50][grow 50]", sCc = "growx, wrap") {

            disableProperty().bind(taskRunningFlow.toProperty())

            // Each side has three optional thresholds. Each one is reported to `setFieldValidity`
            // under its own name, so an invalid value in any of them is tracked separately.
            addMigPane("ins 0", "[][grow, push]", sCc = "growx") {
                addLabel("Long Schwellen", "span 2, wrap")
                addLabel("Schwelle 1")

                addBoundNullableLotField(
                    "piLongThreshold1",
                    state.map { it.piLongThreshold1 },
                    LotConverter.DOUBLE
                ) {
                    ctrl.piLongThreshold1 = it
                }
                addLabel("Schwelle 2")
                addBoundNullableLotField(
                    "piLongThreshold2",
                    state.map { it.piLongThreshold2 },
                    LotConverter.DOUBLE
                ) {
                    ctrl.piLongThreshold2 = it
                }
                addLabel("Schwelle 3")
                addBoundNullableLotField(
                    "piLongThreshold3",
                    state.map { it.piLongThreshold3 },
                    LotConverter.DOUBLE
                ) {
                    ctrl.piLongThreshold3 = it
                }
            }

            addMigPane("ins 0", "[][grow, push]", sCc = "growx") {
                addLabel("Short Schwellen", "span 2, wrap")
                addLabel("Schwelle 1")
                addBoundNullableLotField(
                    "piShortThreshold1",
                    state.map { it.piShortThreshold1 },
                    LotConverter.DOUBLE
                ) {
                    ctrl.piShortThreshold1 = it
                }
                addLabel("Schwelle 2")
                addBoundNullableLotField(
                    "piShortThreshold2",
                    state.map { it.piShortThreshold2 },
                    LotConverter.DOUBLE
                ) {
                    ctrl.piShortThreshold2 = it
                }
                addLabel("Schwelle 3")
                addBoundNullableLotField(
                    "piShortThreshold3",
                    state.map { it.piShortThreshold3 },
                    LotConverter.DOUBLE
                ) {
                    ctrl.piShortThreshold3 = it
                }
            }
        }

        addSeparator("growx, wrap")

        // This button and the cancel button below take turns being visible, keyed on
        // `state.scheduled`. With "hidemode 3", MigLayout gives an invisible component no space,
        // so the visible one takes the same spot.
        addButton("Starte Trade", sCc = "hidemode 3, wrap") {
            styleClass += "long"
            setOnAction { ctrl.startTrade() }
            visibleProperty().bind(state.map { !it.scheduled }.distinctUntilChanged().toProperty())
            // Start stays disabled until the controller reports `state.valid`.
            disableProperty().bind(state.map { !it.valid }.distinctUntilChanged().toProperty())
        }
        addButton("Trade abbrechen", sCc = "hidemode 3, wrap") {
            setOnAction { ctrl.cancelScheduledTrade() }
            // The cancel button has no binding of its own to `valid` or `taskRunning`, only the
            // form-wide `disabled` flag.
            visibleProperty().bind(state.map { it.scheduled }.distinctUntilChanged().toProperty())
        }



        addSeparator("growx, wrap")

        // A read-only readout of `state.params`. It is not inside a `taskRunning`-disabled group.
        // When `params` or a leg is null, the safe calls give null instead of throwing.
        addMigPane("fill, ins 0", "[][grow, push]", sCc = "growx, wrap") {
            addLabel("Long")
            addLabel(sCc = "wrap") {
                textProperty().bind(
                    state.map { it.params?.longPut?.symbol }.distinctUntilChanged().toProperty()
                )
            }
            addLabel("Preis Long")
            addLabel(sCc = "wrap") {
                textProperty().bind(
                    state.map { "%.2f".format(it.params?.longPut?.close) }.distinctUntilChanged()
                        .toProperty()
                )
            }
            addLabel("Short")
            addLabel(sCc = "wrap") {
                textProperty().bind(
                    state.map { it.params?.shortCall?.symbol }.distinctUntilChanged().toProperty()
                )
            }
            addLabel("Preis Short")
            addLabel(sCc = "wrap") {
                textProperty().bind(
                    state.map { "%.2f".format(it.params?.shortCall?.close) }.distinctUntilChanged()
                        .toProperty()
                )
            }

            addLabel("PreisIndex")
            addLabel(sCc = "wrap") {
                textProperty().bind(
                    state.map { "%.2f".format(it.params?.priceIndex) }.distinctUntilChanged()
                        .toProperty()
                )
            }

        }


        addSeparator("growx, wrap")

        // An empty region that grows vertically and absorbs spare height, which pushes the status
        // label to the bottom of the pane.
        addRegion("growy, pushy, wrap")

        // `status` is kept in a variable because the coroutine below needs the label itself, in
        // addition to its text binding.
        val status = addLabel {
            styleClass.add("description")
            textProperty().bind(state.map { it.status }.distinctUntilChanged().toProperty())
        }
        // Runs in this view's scope, so `dispose()` cancels it together with everything else
        // launched here.
        launch {
            statusUpdate(state, status)
        }
    }

    context(CoroutineScope)
    /**
     * Binds a required field. The field is seeded from `flow`, de-duplicated so that equal values
     * are not pushed again. On each change, the field's error state is reported to the controller
     * under `name`, and `onUpdate` runs only when `convertedValue` is non-null. An empty or
     * non-converting field therefore never overwrites the controller's last value. For example, if
     * the quantity field holds 5 and the user types "abc", `setFieldValidity("quantity", false)`
     * is called and, if there is no converted value, `ctrl.quantity` stays 5.
     */
    private fun <T> MigPane.addBoundLotField(
        name: String,
        flow: Flow<T>,
        converter: LotConverter<T>,
        sCc: String = "wrap",
        onUpdate: (T) -> Unit
    ): LotTextField<T> =
        addLotTextField(
            flow.distinctUntilChanged().map { it },
            { state ->
                ctrl.setFieldValidity(name, state.fieldErrors.isEmpty())
                state.convertedValue?.let { onUpdate(it) }
            },
            converter = converter,
            sCc = sCc
        )

    // Unlike addBoundLotField, an empty but valid field is passed on as null
    context(CoroutineScope)
    /**
     * Validity is reported the same way as in `addBoundLotField`. Here, though, the decision to
     * forward depends only on `fieldErrors`: a field with errors forwards nothing, so it cannot
     * clear a stored value.
     */
    private fun <T> MigPane.addBoundNullableLotField(
        name: String,
        flow: Flow<T?>,
        converter: LotConverter<T>,
        sCc: String = "wrap",
        onUpdate: (T?) -> Unit
    ): LotTextField<T> =
        addLotTextField(
            flow.distinctUntilChanged().map { it },
            { state ->
                ctrl.setFieldValidity(name, state.fieldErrors.isEmpty())
                if (state.fieldErrors.isEmpty()) {
                    onUpdate(state.convertedValue)
                }
            },
            converter = converter,
            sCc = sCc
        )

    /**
     * First stops reacting to account changes, then cancels the scope's SupervisorJob. That also
     * cancels the status coroutine and the Job passed to the controller.
     */
    override fun dispose() {
        ConnectionManager.accounts.removeListener(accountChangeListener)
        cancel()
    }

}
