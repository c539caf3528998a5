/*
 * Builds the JavaFX form for the 4DTE strategy: a checklist of precondition steps, quantity,
 * account and transmit inputs, an order preview, place, schedule and cancel buttons, and a status
 * message. Each widget binds to its own projection of the controller's state flow, which
 * toProperty turns into a JavaFX property. User actions go back to the controller through its
 * methods and the quantity and transmit setters. The view is itself a CoroutineScope and hands its
 * Job to the controller. After the layout is built, init launches collectors for the step labels,
 * description and alerts, and dispose cancels the scope, which cancels those collectors.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotValidator
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.FourDTEStrategy
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.toProperty
import javafx.beans.binding.Bindings
import javafx.scene.control.Label
import javafx.scene.layout.Region
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.tbee.javafx.scene.layout.MigPane

/**
 * Launched coroutines start on Dispatchers.Default. The SupervisorJob keeps one failing collector
 * from cancelling the others.
 */
class FourDTEView : MigPane("fill", "[grow, fill]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {
    /**
     * The !! cannot fail, because the scope's context was built with a SupervisorJob. The
     * controller therefore receives the same job that dispose cancels.
     */
    val ctrl = FourDTEController(coroutineContext[Job]!!)
    val state = ctrl.state
    /**
     * Seeded with the current selection. The place-order disable binding below reads the desk's
     * orders and healthy flag from it.
     */
    private val deskProperty = toProperty(ctrl.deskSelection.value)

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        // These are assigned inside the builder lambda and read only by the launches at the end of
        // init. Those launches must stay after the builder call that assigns them, or reading an
        // unassigned lateinit throws.
        lateinit var step1: Label
        lateinit var step2: Label
        lateinit var step3: Label
        lateinit var description: Label
        // The flag is true only while ctrl.market is non-null. distinctUntilChanged stops repeated
        // market updates from re-emitting the same flag.
        addStrategyContentPane(toProperty(ctrl.market.map { it != null }.distinctUntilChanged()), "[][]") {
            addLabel(constraints = "span 2, wrap") {
                i18nText("fourDte.title.heading")
                styleClass += "heading1"
            }
            addSeparator("growx, span 2, wrap")

            addLabel(constraints = "span 2, wrap") {
                i18nText("fourDte.instrument.label")
            }

            addSeparator("growx, span 2, wrap")
            step1 = addLabel(constraints = "span 2, wrap") {
                // The local timezone is read once from PreConfiguration here, while the label
                // still follows locale changes through strategyGetFormat. Each window renders as
                // start-end, for example "09:30-15:45".
                textProperty().bind(strategyGetFormat("fourDte.step1.label", newYorkTimezone.toString(), "${ctrl.validTimeNY.start}-${ctrl.validTimeNY.endInclusive}", PreConfiguration.state.value.timezone.toString(), "${ctrl.validTimeLocal.start}-${ctrl.validTimeLocal.endInclusive}"))
                styleClass += "checklist-item"
            }
            step2 = addLabel(constraints = "span 2, wrap") {
                i18nText("fourDte.stepMarketCondition.label")
                styleClass += "checklist-item"
            }
            step3 = addLabel(constraints = "span 2, wrap") {
                i18nText("fourDte.stepFindOption.label")
                styleClass += "checklist-item"
            }
            addButton(constraints = "span 2, split 2") {
                i18nText("fourDte.recheck.button")
                styleClass += "btn-ghost"
                setOnAction {
                    ctrl.recheckPreconditions()
                }
                // Blocks a recheck while the controller reports busy.
                disableProperty().bind(toProperty(state.map { it.busy }.distinctUntilChanged()))
            }
            addButton(constraints = "wrap") {
                i18nText("fourDte.ignorePreconditions.button")
                styleClass += "btn-ghost"
                setOnAction {
                    ctrl.skipPreconditions()
                }
                // Offered only while the state says preconditions failed.
                visibleProperty().bind(toProperty(state.map { it.preconditionsFailed }.distinctUntilChanged()))
            }

            addSeparator("growx, span 2, wrap")
            addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
                addLabel {
                    i18nText("fourDte.quantity.label")
                }
                // The validator below reads the current value of this state each time it runs, so
                // a changed maximum applies to the next check.
                val maxQuantityState = LicenseManager.argon4DTEWeeklyMaxQuantityState(this@FourDTEView)
                // The field mirrors the state's quantity as text. Edits go back as the converter's
                // Int? result.
                addLotTextField(state.map { it.quantity }.distinctUntilChanged().map { it.toString() }, {
                    ctrl.quantity = it.convertedValue as Int?
                }, LotConverter.INT, listOf(LotValidator {
                    // A null result means the quantity is within the limit. Otherwise the
                    // violation is rendered as the field's error text.
                    FourDTEStrategy.quantityLimitViolation(it, maxQuantityState.value)?.render()
                }), constraints = "wrap")
                addLabel {
                    i18nText("fourDte.account.label")
                }
                addDeskAccountComboBox(this@FourDTEView, ctrl.deskSelection, "wrap") {
                    promptTextProperty().bind(strategyText("fourDte.accountSelect.prompt"))
                }
                addCheckBox(constraints = "wrap") {
                    i18nText("fourDte.transmit.check")
                    // State changes flow into the checkbox, and user clicks flow out through the
                    // callback to ctrl.transmit.
                    selectedProperty().bindBidirectional(toProperty(state.map { it.transmit }.distinctUntilChanged()) { v ->
                        ctrl.transmit = v
                    })
                    disableProperty().bind(toProperty(state.map { it.busy }.distinctUntilChanged()))
                }

                addLabel(constraints = "gap top 10, hidemode 3, span 2, growx, wmin 0, wrap") {
                    styleClass += "description"
                    isWrapText = true
                    minHeight = Region.USE_PREF_SIZE
                    val previewProperty = toProperty(state.map { it.preview }.distinctUntilChanged())
                    // Locale is a dependency so the preview re-renders when the language changes.
                    // A null preview renders as an empty list, but the label is then hidden, and
                    // hidemode 3 frees its space.
                    textProperty().bind(Bindings.createStringBinding({
                        val preview = previewProperty.value ?: emptyList()
                        preview.renderPreview()
                    }, previewProperty, I18n.localeProperty))
                    visibleProperty().bind(toProperty(state.map { it.preview != null }.distinctUntilChanged()))
                }
                addOrderDisclaimer()
                addButton(constraints = "gap top 10, hidemode 3, span 2, split 3") {
                    i18nText("fourDte.placeOrder.button")
                    styleClass += "btn-primary"
                    setOnAction {
                        ctrl.startTrade(false)
                    }
                    val canPlaceProp = toProperty(state.map { it.canPlace }.distinctUntilChanged())
                    // Disabled unless canPlace is exactly true and a desk is selected with
                    // non-null orders and healthy set. For example, canPlace true with an
                    // unhealthy desk stays disabled, and a null canPlace also disables.
                    disableProperty().bind(Bindings.createBooleanBinding({
                        val canPlace = canPlaceProp.value == true
                        if (canPlace) {
                            val desk = deskProperty.value
                            desk == null || desk.orders == null || !desk.healthy
                        } else true
                    }, canPlaceProp, deskProperty))
                    // While a trade runs, place and schedule are hidden and cancel is shown in
                    // their spot, since all use hidemode 3.
                    visibleProperty().bind(toProperty(state.map { !it.tradeRunning }.distinctUntilChanged()))
                }
                addButton(constraints = "gap top 10, hidemode 3, span 2, split 2") {
                    i18nText("fourDte.scheduleTrade.button")
                    styleClass += "btn-ghost"
                    setOnAction {
                        ctrl.startTrade(true)
                    }
                    visibleProperty().bind(toProperty(state.map { !it.tradeRunning }.distinctUntilChanged()))
                    // Unlike place, scheduling ignores canPlace and desk health. It needs only a
                    // chosen account and a controller that is not busy.
                    disableProperty().bind(toProperty(combine(ctrl.deskSelection.chosen, state.map { it.busy }) { chosen, busy ->
                        chosen == null || busy
                    }.distinctUntilChanged()))
                }
                addButton(constraints = "gap top 10, hidemode 3, span 2, split 3") {
                    i18nText("fourDte.cancelTrade.button")
                    styleClass += "btn-ghost"
                    setOnAction {
                        ctrl.cancelTrade()
                    }
                    visibleProperty().bind(toProperty(state.map { it.tradeRunning }.distinctUntilChanged()))
                }
                addProgressIndicator("hidemode 3, h 24lp, wrap") {
                    visibleProperty().bind(toProperty(state.map { it.busy }.distinctUntilChanged()))
                }
            }
            addSeparator("growx, span 2, wrap")

            description = addLabel(constraints = "span 2, wrap") {
                styleClass += "description"
                val msgProperty = toProperty(state.map { it.message }.distinctUntilChanged())
                // Re-rendered on locale change as well as on new messages. No message shows as an
                // empty label.
                textProperty().bind(Bindings.createStringBinding({ msgProperty.value?.render() ?: "" }, msgProperty, I18n.localeProperty))
            }
        }
        // Added below the content pane, using "4dte" as the key for this strategy's open trades.
        addOpenTradesSection("4dte", "grow, push, hidemode 3, wrap")

        // Each collector runs in its own child coroutine, so one that suspends forever does not
        // block the others. The description label receives two collectors.
        launch {
            collectStep1(step1)
        }
        launch {
            collectStep2(step2)
        }
        launch {
            collectStep3(step3)
        }
        launch {
            collectDescription(description)
        }
        launch {
            collectDescriptionMessage(description)
        }
        launch {
            collectAlerts()
        }
    }

    /**
     * Cancels this scope's job. That stops every launched collector and the job handed to the
     * controller.
     */
    override fun dispose() {
        cancel()
    }
}
