/*
 * A JavaFX pane that runs a three-step pre-trade checklist for an index (weekday and New York time
 * window, spot price above a 5-day average, a 0.3% up move on the latest daily candle) and lets
 * the user place an order once every step has passed. The init block builds the labels, buttons
 * and order form, binds them to observable properties, and starts a check each time the connection
 * state emits true. checkPreConditions runs on a background coroutine scope and writes its
 * progress only through the private setters, which pass each write to fx. The listeners in init
 * turn stepProperty and errorProperty into done and error pseudo-classes on the checklist labels.
 * Call dispose to detach the account listener and cancel all coroutines.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.average
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.switchTimeZone
import com.weldenor.trading.common.today
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.ib.tws.api.TwsMissingLiveDataSubscriptionError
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
import com.weldenor.trading.lot.app.utils.catchWithLogging
import com.weldenor.trading.lot.app.utils.catchWithSentry
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.donePClass
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.app.view.helper.licenseValid
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx

import java.util.concurrent.Callable

import javafx.beans.InvalidationListener
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.event.EventHandler

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.days

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.toList
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

import org.tbee.javafx.scene.layout.MigPane

class ZeroDTEDaily1415Pane : MigPane("fill", "[][]"), CoroutineScope, CloseableView {
  /**
   * SupervisorJob keeps one failing check or order coroutine from cancelling the others.
   * Dispatchers.Default runs the work off the JavaFX thread, and uncaught exceptions go to the
   * combined catchWithSentry/catchWithLogging handler.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithSentry(catchWithLogging()))

  override val coroutineContext: CoroutineContext get() = scope.coroutineContext
  /**
   * Removing the listener matters because ConnectionManager.accounts would otherwise keep a
   * reference to this pane after it is closed; cancelling the scope also stops the
   * connection-state collector started in init.
   */
  override fun dispose() {
    ConnectionManager.accounts.removeListener(AccountChangeListener)
    scope.cancel()
  }

  /**
   * True while a check or an order is in progress; the buttons set it to true and finish sets it
   * back to false.
   */
  internal val runningProperty = SimpleBooleanProperty(false)
  internal val quantityProperty = SimpleIntegerProperty(1)
  internal val accountIdProperty = SimpleStringProperty()
  internal val transmitProperty = SimpleBooleanProperty(false)
  internal val underlyingProperty = SimpleObjectProperty<Index>(Index.SPX)
  internal val tradingClassProperty = SimpleStringProperty("SPXW")

  val underlying get() = underlyingProperty.value as Underlying
  /**
   * The !! throws if tradingClassProperty is ever set to null.
   */
  val tradingClass get() = tradingClassProperty.value!! as String

  /**
   * errorProperty uses -1 for no error and 0 for missing market data, which is not tied to a
   * checklist step; 1 to 3 mark the step that failed, and stepProperty counts the steps passed so
   * far.
   */
  internal val descriptionProperty = SimpleStringProperty()
  internal val stepProperty = SimpleIntegerProperty(0)
  internal val errorProperty = SimpleIntegerProperty(-1)
  internal val successProperty = SimpleBooleanProperty(false)

  /**
   * Matches the three checklist labels; the order button requires stepProperty to reach this
   * value.
   */
  private val steps = 3

  /**
   * Fills in the account only when exactly one exists. With zero or several accounts the earlier
   * selection is kept, and the user picks one in the combo box.
   */
  val AccountChangeListener = InvalidationListener {
    if (ConnectionManager.accounts.size == 1)
      accountIdProperty.value = ConnectionManager.accounts.first()
  }

  init {
    disableProperty().bindFlow(this, ConnectionManager.connectedState) { !it }

    launch {
      ConnectionManager.connectedState.collect { connected ->
        if (connected) checkPreConditions()
      }
    }

    // The listener reacts only to later changes, so the current single-account case is applied
    // directly here.
    ConnectionManager.accounts.addListener(AccountChangeListener)
    if (ConnectionManager.accounts.size == 1)
      accountIdProperty.value = ConnectionManager.accounts.first()

    stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
    styleClass.add("detail")

    addLabel("0DTE Daily 14.15/NY", "span 2, wrap") {
      styleClass.add("heading1")
    }

    // The window is converted to the system time zone only for the label text; the check itself
    // compares New York times.
    val nyTimeStart = LocalTime(14, 15)
    val nyTimeEnd = LocalTime(14, 30)
    val tz = TimeZone.currentSystemDefault()
    val tzTimeStart = nyTimeStart.switchTimeZone(newYorkTimezone, tz)
    val tzTimeEnd = nyTimeEnd.switchTimeZone(newYorkTimezone, tz)

    val step1 = addLabel("1. Prüfe Wochentag (Di, Mi, Do, Fr) und Zeitfenster $newYorkTimezone $nyTimeStart-${nyTimeEnd} (${tz}: $tzTimeStart-$tzTimeEnd)", "span 2, wrap") {
      styleClass.add("checklist-item")
    }
    val step2 = addLabel("2. Spotpreis > SMA(5d)", "span 2, wrap") {
      styleClass.add("checklist-item")
    }
    val step3 = addLabel("3. Intraday Moveup 0.3%", "span 2, wrap") {
      styleClass.add("checklist-item")
    }

    addButton("Erneut prüfen", null, "span 2, split 2") {
      onAction = EventHandler {
        runningProperty.value = true
        launch { checkPreConditions() }
      }
      disableProperty().bind(runningProperty)
    }

    // Sets stepProperty straight to steps and clears any error, which is enough to enable the
    // order button without running the check; licenseValid ties the button to the
    // ignore-precondition license feature.
    addButton("Vorbedingungen ignorieren", null, "wrap") {
      onAction = EventHandler {
        descriptionProperty.value = ""
        errorProperty.value = -1
        stepProperty.value = steps
      }
      licenseValid { LicenseManager.isFeatureIgnorePreCondition() }
    }

    addSeparator("growx, span 2, wrap")

    addMigPane("fill, ins 0", "[][grow, push]", headerLC = null, "growx, span 2, wrap") {
      addLabel("Anzahl")
      addTextField("Anzahl", null, "wrap") {
        textProperty().bindBidirectional(quantityProperty, NumberNoGroupConverter(null))
      }

      addLabel("Konto")
      addComboBox(ConnectionManager.accounts, "wrap") {
        promptText = "Account auswählen"
        valueProperty().bindBidirectional(accountIdProperty)
      }

      addCheckBox("Order an die Börse übermitteln", null, "wrap") {
        selectedProperty().bindBidirectional(transmitProperty)
      }

      addButton("Order platzieren", null, "gap top 10, span 2, split 2") {
        onAction = EventHandler {
          runningProperty.value = true
          launch { placeOrder(quantityProperty.value, accountIdProperty.value, transmitProperty.value) }
        }
        // The button is enabled only when nothing is running, all steps have passed and an account
        // is chosen. For example, with step 2 and account "U1" it stays disabled.
        disableProperty().bind(Bindings.createBooleanBinding(Callable {
          !(!runningProperty.value && stepProperty.value >= steps && !accountIdProperty.value.isNullOrBlank())
        }, stepProperty, accountIdProperty, runningProperty))
      }

      addProgressIndicator("h 24lp, wrap") {
        visibleProperty().bind(runningProperty)
      }
    }

    addSeparator("growx, span 2, wrap")

    val description = addLabel(headerLC = "span 2, wrap") {
      styleClass.add("description")
      textProperty().bind(descriptionProperty)
    }

    addRegion("growy, pushy")

    // Done marks accumulate, so a value of 2 marks both the first and the second label as done.
    stepProperty.addListener { _, _, v ->
      step1.pseudoClassStateChanged(donePClass, v.toInt() >= 1)
      step2.pseudoClassStateChanged(donePClass, v.toInt() >= 2)
      step3.pseudoClassStateChanged(donePClass, v.toInt() >= 3)
    }

    // An error value of 0 (no market data) marks only the description, not any step label.
    errorProperty.addListener { _, _, v ->
      description.pseudoClassStateChanged(errorPClass, v != -1)
      step1.pseudoClassStateChanged(errorPClass, v.toInt() == 1)
      step2.pseudoClassStateChanged(errorPClass, v.toInt() == 2)
      step3.pseudoClassStateChanged(errorPClass, v.toInt() == 3)
    }

    successProperty.addListener { _, _, v ->
      description.pseudoClassStateChanged(successPClass, v)
    }
  }

  /**
   * Each run first resets every state property, then returns at the first failing step after
   * setting its description and error code. The finally block clears runningProperty whether the
   * check passes, returns early or throws.
   */
  internal suspend fun checkPreConditions(): Unit = coroutineScope {
    try {
      setDescription("")
      setError(-1)
      setStep(0)
      setSuccess(false)

      // The spot price is fetched before the weekday and time checks, so a data problem is
      // reported as error 0 before any step result.
      val spotPrice = try {
        underlying.getPrice()
      } catch (e: TwsMissingLiveDataSubscriptionError) {
        setDescription("Keine Marktdaten für ${underlying.symbol}")
        setError(0)
        return@coroutineScope
      }?.price
      if (spotPrice == null) {
        setDescription("Kein Spotpreis für ${underlying.symbol} gefunden")
        setError(0)
        return@coroutineScope
      }

      // The weekday is taken from the New York date, so Monday, Saturday and Sunday fail even when
      // the local date differs.
      if (today(newYorkTimezone).dayOfWeek !in listOf(DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY)) {
        setDescription("Kein gültiger Wochentag")
        setError(1)
        return@coroutineScope
      }

      val nyTimeStart = LocalTime(14, 15)
      val nyTimeEnd = LocalTime(14, 30)
      val tz = TimeZone.currentSystemDefault()
      val tzTimeStart = nyTimeStart.switchTimeZone(newYorkTimezone, tz)
      val tzTimeEnd = nyTimeEnd.switchTimeZone(newYorkTimezone, tz)

      val time = now(newYorkTimezone).time
      // The range is inclusive, so 14:15:00 and 14:30:00 pass, while 14:30:01 fails.
      if (time !in nyTimeStart..nyTimeEnd) {
        setDescription("Kein gültiges Zeitfenster $newYorkTimezone $nyTimeStart-${nyTimeEnd} (${tz}: $tzTimeStart-$tzTimeEnd)")
        setError(1)
        return@coroutineScope
      }

      setStep(1)

      // Ten calendar days reach back past weekends to cover five daily candles; takeLast(5) keeps
      // the newest five. Candles without a close are dropped before averaging, so the average may
      // use fewer than five values. A spot price equal to the average passes.
      val start = now() - 10.days
      val end = now()
      val closePrices = ContractManager.getOHLCCandles(underlying, start, end, 1.days, true).toList().takeLast(5)
      val sma5d = average(closePrices.mapNotNull { it.close })
      if (spotPrice < sma5d) {
        setDescription("Spotpreis < SMA(5d)")
        setError(2)
        return@coroutineScope
      }

      setStep(2)

      // The most recent daily candle must have moved up by at least 0.3% from its open
      val yesterday = closePrices.last()
      // When open or close is missing, step 3 counts as passed without a check. For example, with
      // open 5000 the threshold is 15, so a close of 5012 (move 12) fails.
      if (yesterday.close != null && yesterday.open != null) {
        val move = yesterday.closeAsDouble!! - yesterday.openAsDouble!!
        if (move < yesterday.openAsDouble!! * .003) {
          setDescription("Kein Intraday Moveup > 0.3%")
          setError(3)
          return@coroutineScope
        }
      }

      setStep(3)

      setDescription("PreCheck erfolgreich. Trade kann eröffnet werden.")
    } finally {
      finish()
    }
  }

  /**
   * Every state write goes through fx; checkPreConditions and finish touch the properties only
   * through these setters.
   */
  private suspend fun setDescription(value: String) = fx { descriptionProperty.value = value }
  private suspend fun setError(value: Int) = fx { errorProperty.value = value }
  private suspend fun setStep(value: Int) = fx { stepProperty.value = value }
  private suspend fun setSuccess(value: Boolean) = fx { successProperty.value = value }
  private suspend fun finish() = fx { runningProperty.value = false }

  /**
   * coroutineScope makes this return only after placeOrderBody and every coroutine it starts have
   * completed.
   */
  internal suspend fun placeOrder(size: Int, accountId: String, transmit: Boolean) = coroutineScope {
    placeOrderBody(size, accountId, transmit)
  }
}
