/*
 * Builds the JavaFX detail pane for the 0DTE opening put strategy. It shows a three-step
 * checklist, lets the user re-run or skip the preconditions, and collects quantity, account and
 * transmit choices. From there the user can place an order directly or submit and cancel a
 * scheduled task through TaskManager. Strategy state, connection state and task state arrive as
 * flows that bindFlow mirrors into JavaFX properties, and listeners turn those properties into
 * done, error and success pseudo-classes. The pane owns its coroutine scope and its accounts
 * listener, so dispose must be called when the view closes.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.converter.NumberNoGroupConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.license.LicenseManager
import com.weldenor.trading.lot.app.utils.toObservable
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.donePClass
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPut20Strategy
import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPut20Task
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.common.task.TaskSnapshot
import com.weldenor.trading.lot.common.task.TaskStateEnum
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.bindFlows
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleStringProperty

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

import org.tbee.javafx.scene.layout.MigPane

/**
 * The pane is its own CoroutineScope, so every launch and stateIn below runs in coroutineScope and
 * stops together when dispose cancels it.
 */
class ZeroDTEOpeningPut20Pane : MigPane("fill", "[][]"), CoroutineScope, CloseableView {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other collectors. Work runs on
     * Dispatchers.Default, which is why property writes after a suspend call go through fx.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging())

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    /**
     * Picks the first RUNNING task whose type string equals the qualified name of
     * ZeroDTEOpeningPut20Task, or null if there is none. It is shared eagerly, so value is already
     * current when the cancel button reads it synchronously.
     */
    private val taskState: StateFlow<TaskSnapshot?> = TaskManager.tasks
        .map { tasks ->
            tasks
                .filter { it.state.status == TaskStateEnum.RUNNING }
                .firstOrNull { it.type == ZeroDTEOpeningPut20Task::class.qualifiedName }
        }
        .stateIn(this, SharingStarted.Eagerly, null)

    /**
     * Because taskState already contains only RUNNING tasks, this is true when such a task exists
     * and false when taskState is null. The value is null only before the first emission, and the
     * visibility rules below treat that null as neither true nor false.
     */
    private val taskRunningState: StateFlow<Boolean?> = taskState
        .map { it?.state?.status == TaskStateEnum.RUNNING }
        .stateIn(this, SharingStarted.Eagerly, null)

    internal val strategy = ZeroDTEOpeningPut20Strategy()

    /**
     * Defaults to one contract and is edited through the bidirectionally bound text field.
     */
    internal val quantityProperty = SimpleIntegerProperty(1)
    /**
     * Stays null until the user picks an account or the single-account rule fills it in; a null or
     * blank value keeps order placement disabled.
     */
    internal val accountIdProperty = SimpleStringProperty()
    internal val transmitProperty = SimpleBooleanProperty(false)

    /**
     * Set on the FX thread before a check or order coroutine starts, and reset in its finally
     * block. It disables both action buttons and shows the progress indicator.
     */
    internal val runningProperty = SimpleBooleanProperty(false)

    private val stepProperty = SimpleIntegerProperty(0)
    private val descriptionProperty = SimpleStringProperty()
    /**
     * A value of -1 means no error, and 1 to 3 name the failed checklist step. The schedule button
     * writes 0 to flag the description without marking a step.
     */
    private val errorProperty = SimpleIntegerProperty(-1)
    private val successProperty = SimpleBooleanProperty(false)

    /**
     * Fills in the account only when exactly one account exists. With zero or several accounts,
     * the current selection is left unchanged.
     */
    private val accountChangeListener = InvalidationListener {
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }
    }

    init {
        bindFlow(stepProperty, strategy.state) { it.completedSteps }
        bindFlow(descriptionProperty, strategy.state) { it.message }
        bindFlow(errorProperty, strategy.state) { (it.status as? StrategyStatus.Error)?.step ?: -1 }
        bindFlow(successProperty, strategy.state) { it.status == StrategyStatus.Success }
        // Disables the whole pane while not connected.
        bindFlow(disableProperty(), ConnectionManager.connectedState) { !it }

        // Re-check the preconditions whenever the connection is (re)established
        launch {
            // This collector lives until dispose cancels the scope. A false value does nothing, so
            // a disconnect leaves the last check result in place.
            ConnectionManager.connectedState.collect { connected ->
                if (connected) strategy.checkPreConditions()
            }
        }

        // The listener reacts only to later changes, so the next lines apply the same
        // single-account rule to the list as it is now.
        ConnectionManager.accounts.addListener(accountChangeListener)
        if (ConnectionManager.accounts.size == 1) {
            accountIdProperty.value = ConnectionManager.accounts.first()
        }

        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        addLabel(text = "0DTE Opening Put 2.0", constraints = "span 2, wrap") {
            styleClass.add("heading1")
        }

        // The trading window is shown in both New York time and the system default zone.
        val step1 = addLabel(
            text = "1. Prüfe Wochentag (Mo, Di, Mi, Do, Fr) und Zeitfenster " + "$newYorkTimezone ${strategy.validTimeNY.start}-${strategy.validTimeNY.endInclusive} (${TimeZone.currentSystemDefault()}: ${strategy.validTimeLocal.start}-${strategy.validTimeLocal.endInclusive})",
            constraints = "span 2, wrap",
        ) {
            styleClass.add("checklist-item")
        }
        // Gap limits are stored as fractions, so a value of 0.005 prints as 0.5. String.format
        // uses the default locale, so the separator may be a comma.
        val s1: String = "%.1f".format(strategy.maxGapUp * 100)
        val s3: String = "%.1f".format(strategy.maxGapDown * 100)
        val step2 =
            addLabel(
                text = "2. Max Gap up (max " + s1 + "%)" + " / Max Gap down prüfen (max " + s3 + "%)",
                constraints = "span 2, wrap",
            ) {
            styleClass.add("checklist-item")
        }
        val step3 =
            addLabel(
                text = "3. Initial Balance $newYorkTimezone ${strategy.ibTimeNY.start}-${strategy.ibTimeNY.endInclusive} (${TimeZone.currentSystemDefault()}: ${strategy.ibTimeLocal.start}-${strategy.ibTimeLocal.endInclusive}) prüfen",
                constraints = "span 2, wrap",
            ) {
            styleClass.add("checklist-item")
        }

        // The finally block resets runningProperty even if checkPreConditions throws, so the
        // button never stays disabled.
        addButton(text = "Erneut prüfen", constraints = "span 2, split 2") {
            setOnAction {
                runningProperty.value = true
                launch {
                    try {
                        strategy.checkPreConditions()
                    } finally {
                        fx { runningProperty.value = false }
                    }
                }
            }
            disableProperty().bind(runningProperty)
        }
        addButton("Vorbedingungen ignorieren", constraints = "wrap") {
            setOnAction {
                strategy.skipPreConditions()
            }
            // The button is only visible when the license grants the ignore-preconditions feature.
            bindFlow(visibleProperty(), LicenseManager.featureIgnorePreconditionState(LicenseManager))
        }

        addSeparator(constraints = "growx, span 2, wrap")

        addMigPane("fill, ins 0", columnConstraints = "[][grow, push]", constraints = "growx, span 2, wrap") {
            addLabel("Anzahl")
            addTextField("Anzahl", constraints = "wrap") {
                // The text field and the integer quantity are kept in sync in both directions
                // through the converter.
                textProperty().bindBidirectional(quantityProperty, NumberNoGroupConverter(null))
            }
            addLabel("Konto")
            addComboBox(ConnectionManager.accounts, constraints = "wrap") {
                promptText = "Account auswählen"
                valueProperty().bindBidirectional(accountIdProperty)
            }
            addCheckBox("Order an die Börse übermitteln", constraints = "wrap") {
                selectedProperty().bindBidirectional(transmitProperty)
            }
            addButton(text = "Order platzieren", constraints = "gap top 10, span 2, split 2") {
                setOnAction {
                    runningProperty.value = true
                    launch {
                        try {
                            // The order is placed with the values read at click time, and
                            // scheduled is always true here.
                            strategy.placeOrder(
                                quantity = quantityProperty.value,
                                accountId = accountIdProperty.get(),
                                transmit = transmitProperty.get(),
                                scheduled = true
                            )
                        } finally {
                            fx { runningProperty.value = false }
                        }
                    }
                }
                // Until taskRunningState emits, this observable starts at false, which counts as
                // no running task.
                val taskRunningObs = toObservable(taskRunningState, false)
                // The button is enabled only when nothing is in flight, every strategy step is
                // complete, an account is set and no scheduled task runs. For example, with
                // strategy.steps at 3 and stepProperty at 2, it stays disabled. strategy.steps is
                // not a dependency and is re-read on each recomputation.
                disableProperty().bind(
                    Bindings.createBooleanBinding(
                        { !(!runningProperty.value && stepProperty.value >= strategy.steps && !accountIdProperty.get().isNullOrBlank() && taskRunningObs.value != true) },
                        stepProperty,
                        accountIdProperty,
                        runningProperty,
                        taskRunningObs,
                    )
                )
            }
            addButton(text = "Trade zeitgesteuert planen", constraints = "gap top 10, hidemode 3, span 2, split 2") {
                setOnAction {
                    // After 10:00 New York the task would end without trading, so it is not
                    // submitted; the description goes into the error style without marking any
                    // checklist step, since only 1 to 3 highlight a step.
                    if (today(newYorkTimezone).atTime(10, 0).toInstant(newYorkTimezone) < now()) {
                        errorProperty.value = 0
                        descriptionProperty.value = "Trade heute nicht mehr zeitgesteuert möglich."
                    } else TaskManager.submit(
                        ZeroDTEOpeningPut20Task(
                            quantity = quantityProperty.value,
                            accountId = accountIdProperty.get(),
                            transmit = transmitProperty.get(),
                            scheduled = true
                        )
                    )
                }
                // The button shows only with the dev feature and a known false task state. A null
                // task state hides it.
                bindFlows(visibleProperty(), LicenseManager.featureDevState(LicenseManager), taskRunningState) { devState, taskRunningState ->
                    devState == true && taskRunningState == false
                }
            }
            addButton(text = "Geplanten Trade abbrechen", constraints = "gap top 10, hidemode 3, span 2, split 2") {
                setOnAction {
                    // Cancels by the id of the running task found by taskState; if none is
                    // running, nothing happens.
                    taskState.value?.let { TaskManager.cancel(it.id) }
                }
                bindFlows(visibleProperty(), LicenseManager.featureDevState(LicenseManager), taskRunningState) { devState, taskRunningState ->
                    devState == true && taskRunningState == true
                }
            }
            addProgressIndicator("h 24lp, wrap") {
                // The indicator is visible while a check or order call is in flight.
                visibleProperty().bind(runningProperty)
            }
        }

        addSeparator(constraints = "growx, span 2, wrap")
        val description =
            addLabel(constraints = "span 2, wrap") {
            styleClass.add("description")
            textProperty().bind(descriptionProperty)
        }

        addRegion("growy, pushy")

        // Done marks are cumulative. A value of 2 marks steps 1 and 2 done and clears step 3.
        stepProperty.addListener { _, _, newValue ->
            step1.pseudoClassStateChanged(donePClass, newValue.toInt() >= 1)
            step2.pseudoClassStateChanged(donePClass, newValue.toInt() >= 2)
            step3.pseudoClassStateChanged(donePClass, newValue.toInt() >= 3)
        }
        // Any value other than -1 styles the description as an error, but only a step equal to the
        // value is highlighted. For example, 2 flags step2 and the description, while 0 flags the
        // description alone.
        errorProperty.addListener { _, _, newValue ->
            description.pseudoClassStateChanged(errorPClass, newValue.toInt() != -1)
            step1.pseudoClassStateChanged(errorPClass, newValue.toInt() == 1)
            step2.pseudoClassStateChanged(errorPClass, newValue.toInt() == 2)
            step3.pseudoClassStateChanged(errorPClass, newValue.toInt() == 3)
        }
        successProperty.addListener { _, _, newValue ->
            description.pseudoClassStateChanged(successPClass, newValue)
        }
    }

    /**
     * Removing the listener matters because ConnectionManager.accounts would otherwise keep
     * referencing this pane after it closes.
     */
    override fun dispose() {
        ConnectionManager.accounts.removeListener(accountChangeListener)
        // Cancels the scope's job, which stops the stateIn flows, the connection collector and any
        // running check or order coroutine.
        cancel()
    }
}
