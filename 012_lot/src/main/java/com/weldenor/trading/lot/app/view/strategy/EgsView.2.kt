/*
 * Builds a JavaFX form whose widgets mirror fields of the controller's state flow. Each widget
 * maps one field, drops repeated values with distinctUntilChanged and turns the result into a
 * property; user edits go back through controller setters or calls. The view is its own coroutine
 * scope on a SupervisorJob and passes that Job to EgsController; dispose cancels the scope. Desk
 * changes feed onDeskChanged, a start-up step either loads orders or stores a hint, and the
 * buttons call computeOrders and execute. Table rows are long-lived MusterdepotUI and OrderUI
 * objects refreshed in place, and AssetIconCell fetches stock icons in the background.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.icon.AssetIconProvider
import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotValidator
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.app.view.helper.showAccountName
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.EgsStrategy
import com.weldenor.trading.lot.business.strategy.MusterdepotEntry
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.tool.openURL
import com.weldenor.trading.lot.util.coroutine.FlowObjectProperty
import com.weldenor.trading.lot.util.coroutine.toObservableList
import com.weldenor.trading.lot.util.coroutine.toProperty

import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.geometry.Pos
import javafx.scene.control.CheckBox
import javafx.scene.control.Hyperlink
import javafx.scene.control.TableCell
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.shape.Rectangle
import javafx.util.StringConverter

import kotlin.time.Duration.Companion.days

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tbee.javafx.scene.layout.MigPane

// Strategy view: Musterdepot composition, order suggestions and order transmission.
class EgsView : MigPane("fill"), CoroutineScope by CoroutineScope(
  SupervisorJob() + Dispatchers.Default + catchWithLogging()
), CloseableView {

  /**
   * The scope is built with a SupervisorJob, so the Job lookup is never null here; the controller
   * receives the same Job that dispose cancels.
   */
  private val ctrl = EgsController(coroutineContext[Job]!!)
  private val state = ctrl.state
  /**
   * Current desk as a JavaFX property; the two button disable bindings below read its healthy and
   * orders fields.
   */
  private val deskProperty: FlowObjectProperty<Desk?> = ctrl.deskSelection.value.toProperty()

  private val deskSelection: AccountChoice
    get() = ctrl.deskSelection

  init {
    stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
    styleClass.add("detail")

    // True while no market is active; it disables the account form, the order table and the
    // transmit panel.
    val notConnected = ConnectionManager.activeMarket.value.map { it == null }
      .distinctUntilChanged().toProperty()

    // Runs on Dispatchers.Default and forwards every desk selection, including null, to the
    // controller until the scope is cancelled.
    launch {
      deskSelection.value.collect { ctrl.onDeskChanged(it) }
    }

    addLabel(constraints = "span 2, wrap") { i18nText("egs.title.heading"); styleClass.add("heading1") }
    addSeparator("growx, span 2, wrap")

    addLabel(constraints = "span 2, wrap, gapbottom 0") { i18nText("egs.musterdepot.heading"); styleClass.add("heading2") }
    val hasSignal = state.map { it.hasSignalCounts }.distinctUntilChanged().toProperty()
    val baseCapital = LicenseManager.titanEgsBaseCapitalState(this).toProperty()
    addLabel(constraints = "span 2, wrap, hidemode 3") {
      textProperty().bind(Bindings.createStringBinding({
        // Falls back to the strategy constant when the license gives no base capital, and
        // truncates to a whole number, so 25000.9 shows as 25000; the binding also re-runs when
        // the locale changes.
        val capital = baseCapital.value ?: EgsStrategy.MUSTERDEPOT_CAPITAL
        "egs.musterdepotNote.label".strategyFormat(capital.toDouble().toLong())
      }, baseCapital, I18n.localeProperty))
      styleClass.add("text-muted")
      // The note is shown only while the state reports signal counts.
      visibleProperty().bind(hasSignal)
    }
    // The three lambdas give each row's key, build a row for a new key and refresh an existing row
    // from a newer entry, so rows are matched by assetKey.
    val musterdepotRows = state.map { it.positions }.distinctUntilChanged()
      .toObservableList({ it.assetKey }, { MusterdepotUI(it) }, { row, item -> row.update(item) })
    addTableView(musterdepotRows, "grow, push, span 2, wrap") {
      addColumn(valueFactory = { it.value.symbolProp }).apply {
        textProperty().bind("egs.musterdepotAsset.column".strategyText())
        // Compact: icon + symbol only; ticker opens the TradingView chart.
        setCellFactory { AssetIconCell<MusterdepotUI> { tableRow?.item?.assetKey } }
      }
      addColumn(valueFactory = { it.value.positionProp }) {
        textProperty().bind("egs.musterdepotPosition.column".strategyText())
      }
      addColumn(valueFactory = { it.value.changeProp }) {
        textProperty().bind("egs.musterdepotChanges.column".strategyText())
      }
    }

    addSeparator("growx, span 2, wrap")
    addLabel(constraints = "span 2, wrap, gapbottom 0") { i18nText("egs.orderSuggestions.heading"); styleClass.add("heading2") }
    // Boolean license flow; below it chooses the start-up hint text and the visibility of the
    // source selector.
    val insider = LicenseManager.titanEgsInsiderLicensedState(this)
    // Without a signal basket a hint is shown instead of loading orders.
    launch {
      // Checked once, when the view is built: without signal counts loadError gets a hint, which
      // shows in the status line and turns it red. The text is read through .value, so a later
      // locale change does not re-translate it.
      if (!state.value.hasSignalCounts) {
        val hint = when (insider.value) {
          true -> "egs.signalHint.text"
          false -> "egs.noSignals.text"
        }.strategyText().value
        state.update { it.copy(loadError = hint) }
      } else ctrl.load()
    }
    // The source selection is shown only to insider-licensed users.
    val insiderProperty = insider.toProperty()
    // Account, source and scale controls; the whole block is disabled while notConnected is true.
    addMigPane("fill, ins 0, hidemode 3", "[][grow, push]", constraints = "growx, span 2, wrap, gapbottom 8") {
      disableProperty().bind(notConnected)
      addLabel { i18nText("egs.account.label") }
      addDeskAccountComboBox(deskSelection, "wrap") {
        promptTextProperty().bind("egs.account.prompt".strategyText())
      }
      addLabel { i18nText("egs.mode.label")
        visibleProperty().bind(insiderProperty)
        managedProperty().bind(insiderProperty) }
      // Lists every EgsSource entry; the converter maps by enum name both ways, so null shows as
      // an empty string and an unknown string maps back to null.
      addComboBox(FXCollections.observableArrayList(EgsSource.entries), "wrap") {
        visibleProperty().bind(insiderProperty)
        managedProperty().bind(insiderProperty)
        promptTextProperty().bind("egs.mode.prompt".strategyText())
        converter = object : StringConverter<EgsSource>() {
          override fun toString(source: EgsSource?): String = source?.name ?: ""

          override fun fromString(string: String?): EgsSource? =
            EgsSource.entries.firstOrNull { it.name == string }
        }
        // The state's source drives the combo box, and a user choice is written to ctrl.source;
        // the callback asserts the value is non-null.
        val sourceProperty = state.map { it.source }.distinctUntilChanged().toProperty {
          ctrl.source = it!!
        }
        valueProperty().bindBidirectional(sourceProperty)
      }
      addLabel { i18nText("egs.scaleFactor.label") }
      val maxCapital = LicenseManager.titanEgsMaxCapitalState(this@EgsView)
      addMigPane("ins 0", "[100!][]", constraints = "wrap") {
        // Reads scaleFactor from the state, parses input with LotConverter.DOUBLE and writes
        // accepted values to ctrl.scaleFactor; a validator returns null for a valid value and a
        // message otherwise.
        addLotTextField(
          state.map { it.scaleFactor },
          { ctrl.scaleFactor = it },
          LotConverter.DOUBLE,
          listOf(LotValidator {
            // Zero or negative factors get a fixed message; otherwise scaleLimitViolation checks
            // the factor against the licensed maximum capital, and any violation it returns is
            // rendered as the message.
            if (it <= 0.0) "Skalierungsfaktor muss größer 0 sein"
            else EgsStrategy.scaleLimitViolation(it, maxCapital.value, egsBaseCapital)
              ?.renderEgs()
          })
        )
        addButton(constraints = "gapleft 10") {
          i18nText("egs.computeOrders.button")
          styleClass.add("btn-ghost")
          // Does nothing when no desk is selected.
          setOnAction { deskSelection.value.value?.let { desk -> ctrl.computeOrders(desk) } }
          val blockedProp = state.map { it.blocked }.distinctUntilChanged().toProperty()
          // Disabled while the state is blocked, and also when no desk is selected, because
          // null?.healthy is not true.
          disableProperty().bind(Bindings.createBooleanBinding(
            { blockedProp.value == true || deskProperty.value?.healthy != true },
            blockedProp, deskProperty
          ))
        }
      }
    }
    // Order rows are keyed by order id, so a row keeps its table position and checkbox across
    // state updates.
    val orderRows = state.map { it.orders }.distinctUntilChanged()
      .toObservableList({ it.id }, { OrderUI(it) }, { row, item -> row.update(item) })
    addTableView(orderRows, "grow, push, span 2, wrap") {
      disableProperty().bind(notConnected)
      addColumn("", valueFactory = { it.value.selectedProp }) {
        setCellFactory {
          object : TableCell<OrderUI, Boolean>() {
            /**
             * One CheckBox per cell, reused across rows; a click only reports the row id and new
             * value to the controller, and the box changes again when the state flows back into
             * selectedProp.
             */
            private val checkBox = CheckBox().apply {
              setOnAction { tableRow?.item?.let { row -> ctrl.setOrderSelected(row.id, isSelected) } }
            }

            override fun updateItem(item: Boolean?, empty: Boolean) {
              super.updateItem(item, empty)
              // Empty rows and rows without a value show no checkbox.
              if (empty || item == null) {
                graphic = null
              } else {
                checkBox.isSelected = item
                graphic = checkBox
              }
            }
          }
        }
        // Fixed 30-pixel column that only holds the checkbox.
        maxWidth = 30.0; minWidth = 30.0; isResizable = false
      }
      addColumn(valueFactory = { it.value.accountProp }) {
        textProperty().bind("egs.orderAccount.column".strategyText())
        showAccountName()
      }
      addColumn(valueFactory = { it.value.symbolProp }).apply {
        textProperty().bind("egs.orderAsset.column".strategyText())
        setCellFactory { AssetIconCell<OrderUI> { tableRow?.item?.assetKey } }
      }
      addColumn(valueFactory = { it.value.sizeProp }) {
        textProperty().bind("egs.orderSize.column".strategyText())
      }
      addColumn(valueFactory = { it.value.typeProp }) {
        textProperty().bind("egs.orderType.column".strategyText())
      }
      addColumn(valueFactory = { it.value.lmtProp }) {
        textProperty().bind("egs.orderLmt.column".strategyText())
      }
      addColumn(valueFactory = { it.value.reasonProp }) {
        textProperty().bind("egs.orderReason.column".strategyText())
        // Highlighted reasons get a warning style.
        setCellFactory {
          object : TableCell<OrderUI, String>() {
            override fun updateItem(item: String?, empty: Boolean) {
              super.updateItem(item, empty)
              text = if (empty) null else item
              // Cells are reused for other rows, so the style is removed first; otherwise a reused
              // cell would keep the warning of an earlier row.
              styleClass.remove("text-warning")
              if (!empty && tableRow?.item?.reasonHighlightProp?.get() == true) styleClass.add("text-warning")
            }
          }
        }
      }
      addColumn(valueFactory = { it.value.statusProp }) {
        textProperty().bind("egs.orderStatus.column".strategyText())
        // Highlight failures in red.
        setCellFactory {
          object : TableCell<OrderUI, String>() {
            override fun updateItem(item: String?, empty: Boolean) {
              super.updateItem(item, empty)
              text = if (empty) null else item
              // Same reset-then-add pattern as the reason column, keyed on statusErrorProp.
              styleClass.remove("text-danger")
              if (!empty && tableRow?.item?.statusErrorProp?.get() == true) styleClass.add("text-danger")
            }
          }
        }
      }
    }
    addLabel(constraints = "span 2, wrap") { i18nText("egs.scalingNote.label");
      styleClass.add("description"); isWrapText = true }
    addSeparator("growx, span 2, wrap")
    addMigPane("fill, ins 0", "[][grow, push]", constraints = "growx, span 2, wrap") {
      disableProperty().bind(notConnected)
      addCheckBox(constraints = "span 2, wrap") {
        i18nText("egs.transmit.check")
        // Two-way binding: ticking the box sets ctrl.transmit, and state changes set the box; it
        // is locked while a run is in progress.
        selectedProperty().bindBidirectional(
          state.map { it.transmit }.distinctUntilChanged().toProperty { ctrl.transmit = it }
        )
        disableProperty().bind(
          state.map { it.running }.distinctUntilChanged().toProperty()
        )
      }
      addOrderDisclaimer()
      addButton(constraints = "gap top 10, span 2") {
        i18nText("egs.placeOrder.button")
        styleClass.add("btn-primary")
        // Like the compute button, ignored when no desk is selected.
        setOnAction { deskSelection.value.value?.let { desk -> ctrl.execute(desk) } }
        val runningProp = state.map { it.running }.distinctUntilChanged().toProperty()
        val noSelectedProp = state.map { it.orders.none { order -> order.selected } }.distinctUntilChanged().toProperty()
        val executedProp = state.map { it.executed }.distinctUntilChanged().toProperty()
        // Disabled while running, once executed, when no order is selected, or unless the desk
        // exists, has non-null orders and is healthy; for example, a healthy desk with null orders
        // keeps the button disabled.
        disableProperty().bind(Bindings.createBooleanBinding(
          { runningProp.value == true || executedProp.value == true || noSelectedProp.value == true
            || !(deskProperty.value?.let { it.orders != null && it.healthy } ?: false) },
          runningProp, executedProp, noSelectedProp, deskProperty
        ))
      }
    }

    addSeparator("growx, span 2, wrap")
    val status = addLabel(constraints = "span 2, wrap") {
      styleClass.add("description")
      isWrapText = true
      val loadErrorProp = state.map { it.loadError }.distinctUntilChanged().toProperty()
      val statusProp = state.map { it.status }.distinctUntilChanged().toProperty()
      val messageProp = state.map { it.message }.distinctUntilChanged().toProperty()
      // Non-null loadError and message are joined by a newline, so "A" and "B" give "A\nB"; only
      // when both are null does the rendered status show, or an empty string when status is null
      // too.
      textProperty().bind(Bindings.createStringBinding(
        { listOfNotNull(loadErrorProp.value, messageProp.value).joinToString("\n").ifEmpty { statusProp.value?.render() ?: "" } },
        loadErrorProp, statusProp, messageProp, I18n.localeProperty
      ))
    }

    // Marks the status line while a load error or message is shown.
    launch {
      // The collector runs on Dispatchers.Default, so the style change is moved to the JavaFX
      // thread; distinctUntilChanged makes adds and removes alternate rather than repeat.
      state.map { it.loadError != null || it.message != null }.distinctUntilChanged().collect { failed ->
        withContext(Dispatchers.JavaFx) {
          if (failed) status.styleClass.add("text-danger") else status.styleClass.remove("text-danger")
        }
      }
    }

    // Takes up leftover vertical space below the form.
    addRegion("growy, pushy")
  }

  /**
   * Cancelling the scope stops every collector launched in it and the work of any flows created
   * with this view as their scope.
   */
  override fun dispose() {
    cancel()
  }

  /** Icon + ticker for an asset row. The ticker opens the TradingView chart. */
  private class AssetIconCell<T>(
    private val assetKeyExtractor: TableCell<T, String>.() -> String?,
  ) : TableCell<T, String>() {
    /**
     * 20x20 icon, aspect ratio kept, clipped to a rectangle with 6-pixel corner arcs.
     */
    private val imageView = ImageView().apply {
      fitWidth = 20.0
      fitHeight = 20.0
      isPreserveRatio = true
      isSmooth = true
      clip = Rectangle(20.0, 20.0).apply {
        arcWidth = 6.0
        arcHeight = 6.0
      }
    }
    private val label = Hyperlink().apply {
      // Only rows parsed as stocks set currentStock, so clicks on other tickers do nothing; the
      // link is built with a one-day interval.
      setOnAction { currentStock?.let { openURL(tradingViewUrl(it, 1.days)) } }
    }
    private val container = HBox(6.0, imageView, label).apply { alignment = Pos.CENTER_LEFT }
    /**
     * Kept so a reused cell can cancel a pending icon load before it shows another item.
     */
    private var iconJob: Job? = null
    private var currentStock: Stock? = null

    override fun updateItem(item: String?, empty: Boolean) {
      super.updateItem(item, empty)
      // Runs before the empty check, so even a cell that becomes empty drops its pending load and
      // its link target.
      iconJob?.cancel()
      currentStock = null
      if (empty || item == null) {
        graphic = null
        return
      }
      label.text = item
      // Clears the previous row's icon so a reused cell shows no stale image while the new one
      // loads.
      imageView.image = null
      graphic = container

      // Asset keys look like SYMBOL_STK_EXCHANGE; only stocks get an icon.
      val key = assetKeyExtractor(this) ?: return
      // For "ABC_STK_XYZ" the parts are ABC, STK and XYZ, giving Stock("ABC", "XYZ"); keys with
      // fewer than three parts or another second part keep the ticker text with no icon or link.
      val parts = key.split("_")
      if (parts.size < 3 || parts[1] != "STK") return
      val stock = Stock(parts[0], parts[2]).also { currentStock = it }

      // Each load runs in a new IO scope and sets the image on the JavaFX thread; a null icon
      // leaves the image empty.
      iconJob = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
        val icon = AssetIconProvider.getEquityIcon(stock) ?: return@launch
        withContext(Dispatchers.JavaFx) { imageView.image = icon }
      }
    }
  }

  /** Table row for a Musterdepot entry; a zero change shows as an empty cell. */
  private class MusterdepotUI(item: MusterdepotEntry) {
    /**
     * Mutable because update replaces it with the refreshed entry's key.
     */
    var assetKey = item.assetKey
      private set
    val symbolProp = SimpleStringProperty(item.symbol)
    val positionProp = SimpleStringProperty(label(item.position))
    val changeProp = SimpleStringProperty(changeLabel(item.change))

    fun update(item: MusterdepotEntry) {
      assetKey = item.assetKey
      symbolProp.set(item.symbol)
      positionProp.set(label(item.position))
      changeProp.set(changeLabel(item.change))
    }

    companion object {
      /**
       * Position text is the value's toMinScale form.
       */
      private fun label(value: XBigNum): String = value.toMinScale().toString()

      /**
       * Zero gives an empty cell, positive values get an explicit plus sign, and negative values
       * keep their own minus sign.
       */
      private fun changeLabel(value: XBigNum): String =
        when {
          value.compareTo(XBigNum.ZERO) == 0 -> ""
          value > XBigNum.ZERO -> "+${value.toMinScale()}"
          else -> value.toMinScale().toString()
        }
    }
  }

  /** Table row for an order suggestion, with flags for highlighting reason and status. */
  private class OrderUI(item: EgsOrderItem) {
    /**
     * Fixed per row because the order table matches rows by this id.
     */
    val id = item.id
    var assetKey = item.assetKey
      private set
    val selectedProp = SimpleObjectProperty<Boolean>(item.selected)
    val accountProp = SimpleStringProperty(item.account)
    val symbolProp = SimpleStringProperty(item.symbol)
    val sizeProp = SimpleStringProperty(item.sizeLabel)
    val typeProp = SimpleStringProperty(item.typeLabel)
    val lmtProp = SimpleStringProperty(item.lmtLabel)
    val reasonProp = SimpleStringProperty(item.reason)
    /**
     * Read by the reason cell when it redraws, to decide on the warning style; statusErrorProp
     * works the same way for the status column.
     */
    val reasonHighlightProp = SimpleObjectProperty<Boolean>(item.reasonHighlight)
    val statusProp = SimpleStringProperty(item.status)
    val statusErrorProp = SimpleObjectProperty<Boolean>(item.statusError)

    /**
     * Refreshes every displayed field except the id, so a row keeps its identity while its data
     * changes.
     */
    fun update(item: EgsOrderItem) {
      assetKey = item.assetKey
      selectedProp.set(item.selected)
      accountProp.set(item.account)
      symbolProp.set(item.symbol)
      sizeProp.set(item.sizeLabel)
      typeProp.set(item.typeLabel)
      lmtProp.set(item.lmtLabel)
      reasonProp.set(item.reason)
      reasonHighlightProp.set(item.reasonHighlight)
      statusProp.set(item.status)
      statusErrorProp.set(item.statusError)
    }
  }
}
