/*
 * A JavaFX form for a zero-DTE closing put strategy, driven by ZeroDTEClosingPutViewController.
 * The controller owns a state flow. Almost every widget property is derived from it by mapping one
 * field, applying distinctUntilChanged and turning the result into a property with toProperty on
 * this view's own coroutine scope. Button and field handlers only call controller methods, so
 * changes come back to the screen through the state flow rather than being written to nodes
 * directly. After the nodes are built, coroutines keep the checklist labels and the description
 * label up to date. dispose cancels the scope.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.FlowObjectProperty
import com.weldenor.trading.lot.util.coroutine.toProperty
import javafx.beans.binding.Bindings
import javafx.event.EventHandler
import javafx.scene.layout.Region
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane

/**
 * The view is its own coroutine scope: children run on Dispatchers.Default under a SupervisorJob,
 * so one failing child coroutine does not cancel its siblings or the scope.
 */
class ZeroDTEClosingPutView : MigPane("fill", "[][]"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
    CloseableView {

    internal val ctrl: ZeroDTEClosingPutViewController

    internal val state: MutableStateFlow<ZeroDTEClosingPutViewState>
    private val deskProperty: FlowObjectProperty<Desk?>

    init {
        val scope = this

        // The Job is never null here because the SupervisorJob is part of the delegated context.
        // The controller must be created first, since state and deskProperty below both read from
        // it.
        ctrl = ZeroDTEClosingPutViewController(coroutineContext[Job]!!)
        state = ctrl.state
        // Mirrors the selected desk as a JavaFX property so the place-order button can check the
        // desk's health and order support.
        deskProperty = scope.toProperty(ctrl.deskSelection.value)

        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")
        // The whole pane stays disabled while the controller's market flow is null.
        disableProperty().bind(scope.toProperty(ctrl.market.map { it == null }.distinctUntilChanged()))

        addLabel(constraints = "span 2, wrap") {
            i18nText("zeroDteClosingPut.title.heading")
            styleClass.add("heading1")
        }

        addSeparator(constraints = "growx, span 2, wrap")

        addLabel(constraints = "wrap") {
            i18nText("zeroDteClosingPut.instrument.label")
        }

        addSeparator(constraints = "growx, span 2, wrap")

        // Lists the valid trading window in both New York time and the configured local timezone.
        // PreConfiguration.state.value and both time ranges are read once, when the view is built,
        // and passed in as fixed strings.
        val step1 = addLabel(constraints = "span 2, wrap") {
            textProperty().bind(
                strategyGetFormat(
                    "zeroDteClosingPut.step1.label",
                    newYorkTimezone.toString(),
                    "${ctrl.validTimeNY.start}-${ctrl.validTimeNY.endInclusive}",
                    PreConfiguration.state.value.timezone.toString(),
                    "${ctrl.validTimeLocal.start}-${ctrl.validTimeLocal.endInclusive}"
                )
            )
            styleClass.add("checklist-item")
        }

        val step2 = addLabel(constraints = "span 2, wrap") {
            i18nText("zeroDteClosingPut.stepRoc10.label")
            styleClass.add("checklist-item")
        }

        val step3 = addLabel(constraints = "span 2, wrap") {
            i18nText("zeroDteClosingPut.stepFindOption.label")
            styleClass.add("checklist-item")
        }

        // With split 2, the recheck and skip buttons share one row. Recheck is disabled while a
        // check is running, so a second check cannot be started on top of it.
        addButton(constraints = "span 2, split 2") {
            i18nText("zeroDteClosingPut.recheck.button")
            styleClass.add("btn-ghost")
            onAction = EventHandler {
                ctrl.recheckPreconditions()
            }
            disableProperty()
                .bind(scope.toProperty(state.map { it.checking }.distinctUntilChanged()))
        }

        addButton(constraints = "wrap") {
            i18nText("zeroDteClosingPut.ignorePreconditions.button")
            styleClass.add("btn-ghost")
            onAction = EventHandler {
                ctrl.skipPreconditions()
            }
            // The skip button is hidden rather than disabled unless the state allows skipping the
            // preconditions.
            visibleProperty().bind(
                scope.toProperty(
                    state.map { it.canSkipPreconditions }
                        .distinctUntilChanged()
                )
            )
        }

        addSeparator(constraints = "growx, span 2, wrap")

        addMigPane(
            "fill, ins 0",
            "[][grow, push]",
            constraints = "growx, span 2, wrap",
        ) {

            addLabel {
                i18nText("zeroDteClosingPut.quantity.label")
            }
            // The field shows the state's quantity and reports edits back. Only a non-null Int
            // converted value reaches setQuantity; a null converted value leaves the controller's
            // quantity unchanged.
            addLotTextField(
                state.map { it.quantity }.distinctUntilChanged().map { LotTextFieldState(convertedValue = it) },
                { value ->
                    (value.convertedValue as Int?)?.let {
                        ctrl.setQuantity(it)
                    }
                },
                converter = LotConverter.INT,
                constraints = "wrap"
            )

            addLabel {
                i18nText("zeroDteClosingPut.account.label")
            }
            addDeskAccountComboBox(scope, ctrl.deskSelection, "wrap") {
                promptTextProperty()
                    .bind(strategyText("zeroDteClosingPut.accountSelect.prompt"))
            }

            addCheckBox(constraints = "wrap") {
                i18nText("zeroDteClosingPut.transmit.check")
                // Two-way link: state changes tick or untick the box, and a user toggle calls
                // setTransmit with the new value.
                selectedProperty().bindBidirectional(
                    scope.toProperty(
                        state.map { it.transmit }.distinctUntilChanged()
                    ) { value ->
                        ctrl.setTransmit(value)
                    }
                )
            }

            // With hidemode 3, the hidden preview label takes up no space in the layout.
            addLabel(
                constraints = "gap top 10, hidemode 3, span 2, growx, wmin 0, wrap"
            ) {
                styleClass.add("description")
                isWrapText = true
                minHeight = Region.USE_PREF_SIZE

                // The preview is rendered inside a binding that also depends on
                // I18n.localeProperty, so the text is rebuilt when the preview or the locale
                // changes. A null preview renders from an empty value through orEmpty.
                val previewProperty = scope.toProperty(
                    state.map { it.preview }.distinctUntilChanged()
                )
                textProperty().bind(
                    Bindings.createStringBinding(
                        { previewProperty.value.orEmpty().renderPreview() },
                        previewProperty,
                        I18n.localeProperty
                    )
                )

                visibleProperty()
                    .bind(scope.toProperty(state.map { it.preview != null }.distinctUntilChanged()))
            }

            addOrderDisclaimer()

            addButton(constraints = "gap top 10, span 2, split 2") {
                i18nText("zeroDteClosingPut.placeOrder.button")
                styleClass.add("btn-primary")
                onAction = EventHandler {
                    ctrl.placeOrder()
                }
                val canPlaceProp = scope.toProperty(
                    state.map { it.canPlace }.distinctUntilChanged()
                )
                // Enabled only when an order can be placed on a healthy desk that accepts orders.
                disableProperty().bind(
                    Bindings.createBooleanBinding(
                        {
                            // A null canPlace and a null desk both count as not allowed, because
                            // the tests use != true and == null. For example, with canPlace true
                            // on a healthy desk whose orders is null, the button stays disabled.
                            canPlaceProp.value != true
                                    || deskProperty.value?.orders == null
                                    || deskProperty.value?.healthy != true
                        },
                        canPlaceProp,
                        deskProperty
                    )
                )
            }

            // Shown only when the state allows scheduling. Disabled until an account has been
            // chosen in deskSelection.
            addButton(constraints = "gap top 10, hidemode 3, span 2, split 2") {
                i18nText("zeroDteClosingPut.scheduleTrade.button")
                styleClass.add("btn-ghost")
                onAction = EventHandler {
                    ctrl.scheduleTrade()
                }
                visibleProperty().bind(
                    scope.toProperty(
                        state.map { it.canSchedule }
                            .distinctUntilChanged()
                    )
                )
                disableProperty().bind(
                    scope.toProperty(
                        ctrl.deskSelection.chosen.map { it == null }
                            .distinctUntilChanged()
                    )
                )
            }

            // Shown only while a trade is scheduled, in the same row slot as the schedule button.
            addButton(constraints = "gap top 10, hidemode 3, span 2, split 2") {
                i18nText("zeroDteClosingPut.cancelScheduledTrade.button")
                styleClass.add("btn-ghost")
                onAction = EventHandler {
                    ctrl.cancelScheduledTrade()
                }
                visibleProperty().bind(
                    scope.toProperty(
                        state.map { it.scheduled }
                            .distinctUntilChanged()
                    )
                )
            }

            // Visible only while the state reports busy.
            addProgressIndicator(constraints = "h 24lp, wrap") {
                visibleProperty().bind(
                    scope.toProperty(
                        state.map { it.busy }
                            .distinctUntilChanged()
                    )
                )
            }

        }

        addSeparator(constraints = "growx, span 2, wrap")

        // Shows the state's message, re-rendered when the locale changes. A null message gives an
        // empty label.
        val description = addLabel(constraints = "span 2, wrap") {
            styleClass.add("description")
            val messageProperty = scope.toProperty(
                state.map { it.message }.distinctUntilChanged()
            )
            textProperty().bind(
                Bindings.createStringBinding(
                    { messageProperty.value?.render().orEmpty() },
                    messageProperty,
                    I18n.localeProperty
                )
            )
        }

        addRegion(constraints = "growy, pushy")

        // Each observer runs in its own coroutine, started only after the labels it updates exist.
        launch {
            scope.observeStep1(step1)
        }

        launch {
            scope.observeStep2(step2)
        }

        launch {
            scope.observeStep3(step3)
        }

        launch {
            scope.observeDescription(description)
        }

        launch {
            scope.observeDescriptionVisibility(description)
        }

        launch {
            scope.observeState()
        }
    }

    /**
     * Cancelling the scope's Job ends the coroutines launched in init. The controller was also
     * handed this Job.
     */
    override fun dispose() {
        cancel()
    }

}
