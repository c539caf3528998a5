/*
 * A JavaFX form for entering a client id, symbol and volume and sending long, short and exit
 * signals through Mt5Controller, with a panel showing the last message and a log. Edits in the
 * fields go to the controller's setters, and the controller's state flow feeds back into the
 * fields, the description label, the log area and the label's pseudo classes. The view's coroutine
 * Job is handed to the controller, and dispose closes the controller and then cancels that scope.
 */
package com.weldenor.trading.lot.app.view.mt5

import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTextArea
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.toProperty

import javafx.event.EventHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tbee.javafx.scene.layout.MigPane

/**
 * Being its own CoroutineScope on Dispatchers.Default with a SupervisorJob means one failing child
 * coroutine does not cancel its siblings, but any code that touches nodes must switch to the
 * JavaFx dispatcher.
 */
class M5TradeView : // NOSONAR
    MigPane("fill, ins 10", "[][grow, fill]"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
    CloseableView { // NOSONAR

    /**
     * The non-null assertion holds because the delegated scope's context was built with a
     * SupervisorJob.
     */
    private val ctrl = Mt5Controller(coroutineContext[Job]!!)

    /**
     * Exposes the controller's state flow to other code in the module.
     */
    internal val state = ctrl.state

    init { // NOSONAR
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"
        addLabel(constraints = "span 2, wrap") { // NOSONAR
            i18nText("m5Trade.title.heading")
            styleClass += "heading1"
        }
        addSeparator("growx, span 2, wrap")
        addMigPane("ins 0", "[][grow, fill]", constraints = "growx, span 2, wrap") {
            addLabel { i18nText("m5Trade.clientId.label") }
            addTextField(constraints = "wrap") {
                promptTextProperty().bind(mt5Text("m5Trade.clientId.prompt"))
                // Two-way binding: state emissions fill the field, and text typed by the user is
                // passed to setClientId.
                textProperty().bindBidirectional(
                    state.map { it.clientId }.toProperty {
                        ctrl.setClientId(it)
                    }
                )
            }
            addLabel { i18nText("m5Trade.symbol.label") }
            addTextField(constraints = "wrap") {
                promptTextProperty().bind(mt5Text("m5Trade.symbol.prompt"))
                textProperty().bindBidirectional(
                    state.map { it.symbol }.toProperty {
                        ctrl.setSymbol(it)
                    }
                )
            }
            addLabel { i18nText("m5Trade.volume.label") }
            // distinctUntilChanged lets the lot field receive a value only when the volume
            // changes, not on every emission caused by message or log updates.
            addLotTextField(
                state.map { it.volume }.distinctUntilChanged(),
                { ctrl.setVolume(it) },
                LotConverter.DOUBLE,
                constraints = "wrap",
            )
        }
        addSeparator("growx, span 2, wrap")
        addLabel(constraints = "span 2, wrap") { // NOSONAR
            i18nText("m5Trade.signals.heading")
            styleClass += "heading2"
        }
        addMigPane("ins 0", "[grow, fill][grow, fill]", constraints = "growx, span 2, wrap") {
            // In MigLayout, hidemode 3 makes the disclaimer take no space while it is invisible.
            addOrderDisclaimer("hidemode 3, span 2, growx, wrap")
            addButton(constraints = "growx, hmin 40") {
                i18nText("m5Trade.long.button")
                styleClass += "long"
                // Each button only forwards its Mt5Signal; this view does not disable buttons or
                // check the entered fields first.
                onAction = EventHandler { ctrl.sendSignal(Mt5Signal.LONG) }
            }
            addButton(constraints = "growx, hmin 40, wrap") {
                i18nText("m5Trade.short.button")
                styleClass += "short"
                onAction = EventHandler { ctrl.sendSignal(Mt5Signal.SHORT) }
            }
            addButton(constraints = "growx, hmin 36") {
                i18nText("m5Trade.exitLong.button")
                onAction = EventHandler { ctrl.sendSignal(Mt5Signal.EXIT_LONG) }
            }
            addButton(constraints = "growx, hmin 36, wrap") {
                i18nText("m5Trade.exitShort.button")
                onAction = EventHandler { ctrl.sendSignal(Mt5Signal.EXIT_SHORT) }
            }
            addButton(constraints = "growx, span 2, hmin 36, wrap") {
                i18nText("m5Trade.exitAll.button")
                // EXIT is sent from the button spanning both columns, separate from the
                // side-specific exit buttons.
                onAction = EventHandler { ctrl.sendSignal(Mt5Signal.EXIT) }
            }
        }
        addSeparator("growx, span 2, wrap")
        addLabel(constraints = "span 2, wrap") { // NOSONAR
            i18nText("m5Trade.history.heading")
            styleClass += "heading2"
        }
        // The label is kept in a variable so the collector below can toggle its pseudo classes.
        val description = addLabel(constraints = "span 2, wrap") {
            styleClass += "description"
            isWrapText = true
            textProperty().bindFlow(state) { it.lastMessage }
        }
        addTextArea(constraints = "span 2, grow, push, wrap") {
            isEditable = false
            isWrapText = true
            prefRowCount = 10
            // The whole log is joined with newlines and replaces the area's text on every state
            // emission.
            textProperty().bindFlow(state) { it.log.joinToString("\n") }
        }
        // A filler region that takes up any vertical space left below the log area.
        addRegion("growy, pushy, span 2")

        // Mirror the error/success state of the last message as pseudo classes on the description label
        launch {
            state.collect {
                // Pseudo-class changes are node updates, so they must run on the JavaFX thread and
                // not on the scope's Default dispatcher.
                withContext(Dispatchers.JavaFx) {
                    description.pseudoClassStateChanged(errorPClass, it.isError)
                    description.pseudoClassStateChanged(successPClass, it.isSuccess)
                }
            }
        }
    }

    /**
     * The controller is closed first, and the scope is cancelled afterwards, which also stops the
     * pseudo-class collector launched in init.
     */
    override fun dispose() {
        ctrl.close()
        cancel("leave view")
    }
}
