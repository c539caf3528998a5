/*
 * Provides a JavaFX form that runs the Magic Mahomes strategy, either placing an order at once or
 * submitting a scheduled task to TaskManager. Quantity, account and transmit flag live in
 * properties bound both ways to the controls, and the actions read them from there. Strategy state
 * and connection state are carried into JavaFX properties by collectors on the pane's own
 * coroutine scope. TaskManager's task list is reduced to the first running Magic Mahomes task,
 * which decides whether the schedule button or the cancel button is shown. dispose removes the
 * account listener and cancels the scope, which stops every collector started here.
 */
package com.weldenor.trading.lot.app.view.strategy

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
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.MagicMahomesStrategy
import com.weldenor.trading.lot.business.strategy.MagicMahomesStrategyTask
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.common.task.TaskStateEnum
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.bindFlows
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleStringProperty

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import org.tbee.javafx.scene.layout.MigPane

@Suppress("JoinDeclarationAndAssignment")
class MagicMahomesPane:
	MigPane( "fill", "[][]" ),
	CoroutineScope by CoroutineScope( SupervisorJob() + Dispatchers.Default + catchWithLogging() ),
	CloseableView {
	// First running Magic Mahomes task, or null if none is running
	private val taskState = TaskManager.tasks
		.map { it.asSequence()
			.filter { it.state.status == TaskStateEnum.RUNNING }
			.firstOrNull { it.type == MagicMahomesStrategyTask::class.qualifiedName }
		}
		.stateIn( this, SharingStarted.Eagerly, null )

	/**
	 * Holds null only before the first mapped value arrives; after that it is false when no
	 * matching task runs. While it is null, both the schedule and the cancel buttons stay hidden,
	 * because one needs exactly false and the other exactly true.
	 */
	private val taskRunningState = taskState
		.map { it?.state?.status == TaskStateEnum.RUNNING }
		.stateIn( this, SharingStarted.Eagerly, null )

	internal val strategy = MagicMahomesStrategy()
	internal val quantityProperty = SimpleIntegerProperty( 1 )
	internal val accountIdProperty = SimpleStringProperty()
	internal val transmitProperty = SimpleBooleanProperty( false )
	internal val runningProperty = SimpleBooleanProperty( false )

	private val descriptionProperty = SimpleStringProperty()

	private val errorProperty = SimpleBooleanProperty( false )

	private val successProperty = SimpleBooleanProperty( false )

	/**
	 * Selects the account automatically when the account list changes and exactly one account is
	 * left; with zero or several accounts the current choice is kept.
	 */
	private val accountChangeListener =
		InvalidationListener {
			if ( ConnectionManager.accounts.size == 1 ) {
				accountIdProperty.value =
					ConnectionManager.accounts.first()
			}
		}

	init {
		bindFlow( this, descriptionProperty, strategy.state ) { it.message }
		bindFlow( this, errorProperty, strategy.state ) { it.status is StrategyStatus.Error }
		bindFlow( this, successProperty, strategy.state ) { it.status == StrategyStatus.Success }
		bindFlow( this, disableProperty(), ConnectionManager.connectedState ) { !it }

		ConnectionManager.accounts.addListener( accountChangeListener )

		// The listener only reacts to later changes, so the single-account case is also checked
		// once here at construction.
		if ( ConnectionManager.accounts.size == 1 ) {
			accountIdProperty.value = ConnectionManager.accounts.first()
		}

		stylesheets.add( "/com/weldenor/trading/lot/app/style/view/detail.css" )
		styleClass.add( "detail" )

		addLabel( "Magic Mahomes", "span 2, wrap" ) { styleClass.add( "heading1" ) }
		addSeparator( "growx, span 2, wrap" )
		addMigPane( "fill, ins 0", "[][grow, push]", null, "growx, span 2, wrap" ) {
			addLabel( "Anzahl" )
			addTextField( "Anzahl", null, "wrap" ) {
				textProperty().bindBidirectional( quantityProperty, NumberNoGroupConverter() )
			}

			addLabel( "Konto" )
			addComboBox( ConnectionManager.accounts, "wrap" ) {
				promptText = "Account auswählen"
				valueProperty().bindBidirectional( accountIdProperty )
			}

			addCheckBox( "Order an die Börse übermitteln", null, "wrap" ) {
				selectedProperty().bindBidirectional( transmitProperty )
			}

			addButton( "Starte Magic Mahomes", null, "gap top 10" ) {
				setOnAction {
					// Set before the coroutine starts, so the start button is disabled at once and
					// a second click cannot start a parallel order.
					runningProperty.value = true
					launch {
						try {
							strategy.placeOrder(
							  quantityProperty.get(),
							  accountIdProperty.get(),
							  transmitProperty.get()
							)
						} finally {
							// The coroutine runs on Dispatchers.Default, so the reset is posted to
							// the FX thread; because it sits in finally, it also happens when
							// placeOrder throws.
							fx { runningProperty.value = false }
						}
					}
				}
				// With an account selected and no order in flight, the button is enabled; a null
				// or blank account id, or a running order, disables it.
				disableProperty()
					.bind(
						Bindings.createBooleanBinding(
							{
								runningProperty.value ||
								accountIdProperty.get().isNullOrBlank()
							},
							accountIdProperty,
							runningProperty
						)
					)
			}

			addButton( "Trade zeitgesteuert planen", null, "gap top 10, hidemode 3, span 2, split 2" ) {
				setOnAction {
					TaskManager.submit(
						MagicMahomesStrategyTask(
							quantityProperty.get(),
							accountIdProperty.get(),
							transmitProperty.get()
						)
					)
				}

				// Shown only while the time-based trading feature is true and no scheduled task is
				// running. Hidemode 3 frees the space of the hidden button, so this button and the
				// cancel button share one split cell and at most one of them is visible.
				bindFlows(
					this@MagicMahomesPane,
					visibleProperty(),
					LicenseManager.featureTimeBasedTradingState( this@MagicMahomesPane ),
					taskRunningState
				) { a, b -> a && b == false }
			}

			addButton( "Geplanten Trade abbrechen", null, "gap top 10, hidemode 3, span 2, split 2" ) {
				// Cancels by the id of the task found by taskState; when no such task is running,
				// the click does nothing.
				setOnAction { taskState.value?.apply { TaskManager.cancel( id ) } }

				bindFlows(
					this@MagicMahomesPane,
					visibleProperty(),
					LicenseManager.featureTimeBasedTradingState( this@MagicMahomesPane ),
					taskRunningState
				) { a, b -> a && b == true }
			}

			// The spinner is visible only while the immediate order placement is in progress.
			addProgressIndicator( "h 24lp, wrap" ) {
				visibleProperty().bind( runningProperty )
			}
		}

		addSeparator( "growx, span 2, wrap" )

		val description = addLabel( null, "span 2, wrap" ) {
			styleClass.add( "description" )
			textProperty().bind( descriptionProperty )
		}

		addRegion( "growy, pushy" )

		// Pseudo classes on the description label let the stylesheet color the strategy message by
		// error or success status.
		errorProperty.addListener { _, _, newValue ->
			description.pseudoClassStateChanged( errorPClass, newValue )
		}
		successProperty.addListener { _, _, newValue ->
			description.pseudoClassStateChanged( successPClass, newValue )
		}
	}

	/**
	 * Without this the static account list keeps a reference to the pane through the listener, and
	 * the eager flows keep collecting.
	 */
	override fun dispose() {
		ConnectionManager.accounts.removeListener( accountChangeListener )
		cancel()
	}
}
