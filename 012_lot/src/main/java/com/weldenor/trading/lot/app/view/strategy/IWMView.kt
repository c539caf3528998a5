/*
 * Builds a JavaFX form for the IWM strategy that shows values from the controller's state flow and
 * sends user edits back through controller setters and actions. The view owns a supervisor
 * coroutine scope on the default dispatcher. That scope's job is handed to the controller, and the
 * collectors launched here run in the same scope, so dispose ends them together. Bound values are
 * mapped from state and deduplicated before binding. The account choice drives both the order
 * action and the execute button's enablement, and the whole form is disabled while the market is
 * null.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addProgressIndicator
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.FlowObjectProperty
import com.weldenor.trading.lot.util.coroutine.fx
import com.weldenor.trading.lot.util.coroutine.toProperty

import javafx.beans.binding.Bindings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import org.tbee.javafx.scene.layout.MigPane

class IWMView : MigPane("fill", "[][]"), CoroutineScope by
        CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {

  /**
   * The scope's own SupervisorJob is given to the controller, so cancelling this view in dispose
   * also cancels that job.
   */
  private val ctrl = IWMController(coroutineContext[Job]!!)

  private val state: MutableStateFlow<IWMState>

  private val deskSelection = AccountChoice(this)

  /**
   * Property form of the selected desk, needed as a dependency of the execute button's disable
   * binding.
   */
  private val deskProperty: FlowObjectProperty<Desk?>

  init {
    state = ctrl.state

    deskProperty = deskSelection.value.toProperty()

    stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
    styleClass += "detail"

    // Disabled whenever the market flow holds null. market is a getter with no backing field, so
    // reading it here before its declaration works; it is read once, so this binding follows the
    // flow returned at construction.
    disableProperty()
        .bind(
            market
                .map { it == null }
                .distinctUntilChanged()
                .toProperty())

    // ============> header <============
    addLabel("IWM", "span 2, wrap") { styleClass += "heading1" }
    // ============> separator <============
    addSeparator("growx, span 2, wrap")
    // ============> trade <=============
    addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
      // ===> allocated capital
      addLabel { i18nText("iwm.allocatedCapital.label") }
      // A null value shows as an empty field; on commit a null converted value returns early, so
      // empty or unparsable input leaves the controller's value untouched.
      addLotTextField(
          state
              .map { it.allocatedCapital }
              .distinctUntilChanged()
              .map { it?.toString() ?: "" },
          { ctrl.allocatedCapital = it.convertedValue ?: return@addLotTextField },
          LotConverter.XBIGNUM,
          constraints = "wrap",
      )

      // ===> margin
      addLabel { i18nText("iwm.iwmMargin.label") }
      // Same pattern as allocated capital: null shows as empty and a null converted value is never
      // written.
      addLotTextField(
          state
              .map { it.iwmMargin }
              .distinctUntilChanged()
              .map { it?.toString() ?: "" },
          { ctrl.iwmMargin = it.convertedValue ?: return@addLotTextField },
          LotConverter.XBIGNUM,
          constraints = "wrap",
      )

      // ===> account
      addLabel { i18nText("iwm.account.label") }
      addDeskAccountComboBox(deskSelection, "wrap") {
        promptTextProperty().bind(strategyText("iwm.account.prompt"))
      }

      // ===> transmit
      addCheckBox(constraints = "wrap") {
        i18nText("iwm.transmit.check")
        // Two-way: state changes move the box, and a user toggle reaches the controller through
        // the toProperty callback that sets transmit.
        selectedProperty()
            .bindBidirectional(
                state.map { it.transmit }.distinctUntilChanged().toProperty {
                  ctrl.transmit = it
                })
      }

      // ===> disclaimer
      addOrderDisclaimer()

      // ===> buttons
      addButton(constraints = "gap top 10, hidemode 3, span 2, split 4") {
        i18nText("iwm.execute.button")
        // With no desk selected the click does nothing; otherwise the selected desk goes to
        // placeOrder.
        setOnAction { (deskSelection.value.value ?: return@setOnAction).let(ctrl::placeOrder) }
        // Enabled only for a selected desk that is healthy and has non-null orders; a healthy desk
        // with null orders, or no desk at all, keeps it disabled.
        disableProperty()
            .bind(
                Bindings.createBooleanBinding(
                    { deskProperty.value?.let { it.orders == null || !it.healthy } ?: true },
                    deskProperty))
        // hidemode 3 makes the hidden button give up its layout space, so execute, cancel and the
        // progress indicator can take turns in one row.
        visibleProperty()
            .bind(state.map { it.executeVisible }.distinctUntilChanged().toProperty())
      }
      addButton(constraints = "hidemode 3") {
        i18nText("iwm.cancelTrade.button")
        setOnAction { ctrl.cancelTrade() }
        visibleProperty()
            .bind(state.map { it.cancelVisible }.distinctUntilChanged().toProperty())
      }
      addProgressIndicator("hidemode 3, h 24lp, wrap") {
        visibleProperty()
            .bind(state.map { it.progressVisible }.distinctUntilChanged().toProperty())
      }
    }

    addSeparator("growx, span 2, wrap")

    // ============> description <==========
    val description =
        addLabel(constraints = "span 2, wrap") {
              styleClass += "description"

              val msgProperty =
                  this@IWMView.state
                      .map { it.message }
                      .distinctUntilChanged()
                      .toProperty()

              // Locale is a dependency too, so the message is re-rendered on a language switch
              // even when the message itself is unchanged; null renders as empty text.
              textProperty()
                  .bind(
                      Bindings.createStringBinding(
                          { msgProperty.value?.render() ?: "" }, msgProperty, I18n.localeProperty))
            }
            .apply { addRegion("growy, pushy") }

    // Toggles the error pseudo-class so the stylesheet can mark error messages; runs in this
    // view's scope and stops on dispose.
    launch {
      state.map { it.isError }.distinctUntilChanged().collect { isError ->
        fx { description.pseudoClassStateChanged(errorPClass, isError) }
      }
    }

    // A null message hides the description label instead of leaving an empty line.
    launch {
      state.map { it.message }.distinctUntilChanged().collect { message ->
        fx { description.isVisible = message != null }
      }
    }
  }

  /**
   * Returns the current value of ConnectionManager.activeMarket on each read.
   */
  private val market: StateFlow<Market?>
    get() = ConnectionManager.activeMarket.value

  /**
   * Cancelling the scope stops both collectors and cancels the job shared with the controller.
   */
  override fun dispose() = cancel()
}
