/*
 * A JavaFX panel that lists option expirations for the futures and trading classes currently
 * selected. Any change to either selection list cancels the running load and starts a new
 * coroutine, which fetches expirations per item in parallel through ConnectionManager.catalog. The
 * results are merged, sorted by date, and pushed into availableExpirations. updateUI then swaps
 * the panel's single child between a progress indicator, a "no expirations" label and the list
 * view. The two bind methods copy a FutureSelector's or TradingClassSelector's selection into this
 * panel and keep it in step.
 */
package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.OptionTradingClass
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.util.coroutine.fx
import java.util.concurrent.CancellationException
import javafx.beans.InvalidationListener
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.SelectionMode
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.shape.Circle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.datetime.YearMonth
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

class ExpirationSelector(
    private val scope: CoroutineScope
) : VBox() {

    /**
     * Every change to either selection list reloads the expirations.
     */
    val selectedFutures: ObservableList<Future> = FXCollections.observableArrayList()
    val selectedTradingClasses: ObservableList<OptionTradingClass> = FXCollections.observableArrayList()

    /**
     * Set through the list view's selection listener, including the automatic first-row selection
     * after each load.
     */
    val selectedExpirationProperty: ObjectProperty<ExpirationEntry?> = SimpleObjectProperty()
    var selectedExpiration: ExpirationEntry?
        get() = selectedExpirationProperty.get()
        set(value) = selectedExpirationProperty.set(value)

    /**
     * The merged list, sorted by expiration; the list view uses this same instance as its items.
     */
    internal val availableExpirations: ObservableList<ExpirationEntry> = FXCollections.observableArrayList()
    val loadingProperty = SimpleBooleanProperty(false)
    var loading: Boolean
        get() = loadingProperty.get()
        set(value) = loadingProperty.set(value)

    /**
     * Kept so that the next selection change can cancel a load that is still running.
     */
    private var loadJob: Job? = null
    /**
     * Used only to look up colour indices; when it is null, entries get index 0.
     */
    internal var boundFutureSelector: FutureSelector? = null
    internal var boundTradingClassSelector: TradingClassSelector? = null

    internal val listView: ListView<ExpirationEntry>
    private val loadingIndicator = ProgressIndicator().apply {
        maxWidth = 20.0
        maxHeight = 20.0
    }
    private val noExpirationsLabel: Label = Label().apply {
        i18nText("expirationSelector.noExpirations.label")
        style = "-fx-text-fill: #888888; -fx-font-style: italic;"
    }

    /**
     * Formats the future's month as a name from GERMAN_SHORT_MONTHS, a space, and a two-digit year
     * based on 2000 (for example, 2025 becomes 25).
     */
    internal val monthYearFormatter: DateTimeFormat<YearMonth> = YearMonth.Format {
        monthName(GERMAN_SHORT_MONTHS)
        char(' ')
        yearTwoDigits(2000)
    }

    init {
        spacing = 4.0
        padding = Insets(4.0)

        // ListView erstellen
        listView = ListView<ExpirationEntry>().apply {
            selectionModel.selectionMode = SelectionMode.SINGLE
            prefHeight = 200.0
            style = "-fx-focus-color: transparent; -fx-faint-focus-color: transparent;"
            // Cells are recycled, so each ExpirationListCell draws a colour dot and label for
            // whatever entry it is given.
            setCellFactory { ExpirationListCell() }

            // Auswahl in selectedExpiration übernehmen
            selectionModel.selectedItemProperty().addListener { _, _, newValue ->
                selectedExpiration = newValue
            }
        }

        // Beobachte Auswahl-Änderungen
        selectedFutures.addListener(InvalidationListener { onSelectionChanged() })
        // An InvalidationListener fires once per change. A single setAll therefore triggers
        // exactly one reload.
        selectedTradingClasses.addListener(InvalidationListener { onSelectionChanged() })

        // Initial UI
        updateUI()
    }

    /**
     * Reloads all expirations for the current selection. Only the newest job is meant to fill
     * availableExpirations.
     */
    private fun onSelectionChanged() {
        // Cancels the previous load so it cannot add stale entries after the list has been
        // cleared.
        loadJob?.cancel()
        availableExpirations.clear()

        // Copies the selection so later changes cannot alter what this job loads.
        val currentFutures = selectedFutures.toList()
        val currentTradingClasses = selectedTradingClasses.toList()

        // With nothing selected, no job starts and updateUI leaves the panel empty.
        if (currentFutures.isEmpty() && currentTradingClasses.isEmpty()) {
            loading = false
            updateUI()
            return
        }

        loading = true
        updateUI()

        // One async task per future and per trading class. Each task catches its own errors and
        // returns an empty list, so one failing item does not stop the others.
        loadJob = scope.launch {
            try {
                // Expirations für alle selektierten Futures parallel laden
                val futureDeferreds = currentFutures.map { future ->
                    async {
                        try {
                            val expirations = ConnectionManager.catalog?.getOptionExpirations(future).orEmpty()
                            // Label aus Monat und Jahr
                            val yearMonth = YearMonth(future.year, future.month.ordinal + 1)
                            // The future's month ordinal is zero-based, so +1 gives the calendar
                            // month; ordinal 2 becomes March.
                            val label = monthYearFormatter.format(yearMonth)
                            val colorIndex = boundFutureSelector?.getColorIndexForFuture(future) ?: 0

                            expirations.map { expiry ->
                                ExpirationEntry(expiry, label, colorIndex)
                            }
                        } catch (e: Exception) {
                            // Cancellation is expected when the selection changes, so only other
                            // errors are logged.
                            if (e !is CancellationException) {
                                logger.warn { "Options-Expirations für $future nicht ladbar: $e" }
                            }
                            emptyList()
                        }
                    }
                }

                // Expirations für alle selektierten Trading Classes parallel laden
                val tradingClassDeferreds = currentTradingClasses.map { tc ->
                    async {
                        try {
                            // A null catalog gives an empty list, not an error.
                            val expirations = ConnectionManager.catalog
                                ?.getOptionExpirations(tc.underlying, tc.tradingClass).orEmpty()
                            val colorIndex = boundTradingClassSelector?.getColorIndexForTradingClass(tc) ?: 0

                            expirations.map { expiry ->
                                ExpirationEntry(expiry, tc.tradingClass, colorIndex)
                            }
                        } catch (e: Exception) {
                            if (e !is CancellationException) {
                                logger.warn { "Options-Expirations für Trading-Class ${tc.tradingClass} nicht ladbar: $e" }
                            }
                            emptyList()
                        }
                    }
                }

                // The future results are awaited before the trading-class results. The order does
                // not matter because the combined list is sorted afterwards.
                val futureResults = futureDeferreds.awaitAll()
                val tradingClassResults = tradingClassDeferreds.awaitAll()

                // Zusammenführen und nach Datum sortieren
                val combinedList = buildList {
                    // Future entries come first, then trading-class entries; sortedBy is stable,
                    // so entries with equal dates keep this order.
                    addAll(futureResults.flatten())
                    addAll(tradingClassResults.flatten())
                }
                    .sortedBy { it.expiration }

                // Fills the list, clears the loading flag and redraws in one block.
                fx {
                    availableExpirations.setAll(combinedList)
                    loading = false
                    updateUI()

                    // Ersten Eintrag standardmäßig auswählen (ChangeListener setzt selectedExpiration)
                    if (combinedList.isNotEmpty()) {
                        // Selecting the first row fires the selection listener, which sets
                        // selectedExpiration to the earliest date.
                        listView.selectionModel.selectFirst()
                    }
                }
            } catch (e: Exception) {
                // On an unexpected failure the list stays empty, and the panel leaves the loading
                // state.
                if (e !is CancellationException) {
                    logger.warn(e) { "Laden der Expirations fehlgeschlagen" }
                }
                fx {
                    loading = false
                    updateUI()
                }
            }
        }
    }

    /**
     * Rebuilds the children from scratch, so exactly one of the three views is shown. If nothing
     * is selected and nothing is loading, the panel stays empty.
     */
    internal fun updateUI() {
        children.clear()
        when {
            loading -> children.add(HBox(loadingIndicator).apply { alignment = Pos.CENTER_LEFT })
            // Once loading has finished, an empty result with a non-empty selection shows the "no
            // expirations" label.
            selectedFutures.isNotEmpty() || selectedTradingClasses.isNotEmpty() -> {
                if (availableExpirations.isEmpty()) {
                    children.add(noExpirationsLabel)
                } else {
                    // ListView sicherstellen dass die Items gesetzt sind
                    listView.items = availableExpirations
                    // Vgrow ALWAYS lets the list take the panel's spare height.
                    children.add(listView)
                    VBox.setVgrow(listView, Priority.ALWAYS)
                }
            }
        }
    }

    /**
     * The bound selector is stored before the first copy so that the reload it triggers can
     * already look up colours.
     */
    fun bindToFutureSelector(futureSelector: FutureSelector) {
        boundFutureSelector = futureSelector

        // Initial sync
        selectedFutures.setAll(futureSelector.selectedFutures)

        // Observe changes
        futureSelector.selectedFutures.addListener(InvalidationListener {
            // Mirrors every later change; the selector's list remains the source of truth.
            selectedFutures.setAll(futureSelector.selectedFutures)
        })
    }

    /**
     * Works the same way as bindToFutureSelector, but for trading classes.
     */
    fun bindToTradingClassSelector(tradingClassSelector: TradingClassSelector) {
        boundTradingClassSelector = tradingClassSelector

        // Initial sync
        selectedTradingClasses.setAll(tradingClassSelector.selectedTradingClasses)

        // Observe changes
        tradingClassSelector.selectedTradingClasses.addListener(InvalidationListener {
            // Each change replaces this panel's trading-class list and so starts a reload.
            selectedTradingClasses.setAll(tradingClassSelector.selectedTradingClasses)
        })
    }

    /** Custom ListCell für Expirations mit Farbkreis */
    private class ExpirationListCell : ListCell<ExpirationEntry>() {
        /**
         * Created once per cell and reused for every item that the cell displays.
         */
        private val colorCircle = Circle(6.0)
        private val label = Label()
        private val container = HBox(8.0).apply {
            alignment = Pos.CENTER_LEFT
            padding = Insets(2.0, 4.0, 2.0, 4.0)
            children.addAll(colorCircle, label)
        }

        /**
         * The label text comes from ExpirationEntry.toString.
         */
        override fun updateItem(item: ExpirationEntry?, empty: Boolean) {
            super.updateItem(item, empty)
            // Empty or recycled cells are cleared, so no old dot or text remains visible.
            if (empty || item == null) {
                graphic = null
                text = null
            } else {
                // The dot colour matches the colour index of the future or trading class the entry
                // came from.
                colorCircle.fill = SelectorColorPalette.getColor(item.colorIndex)
                label.text = item.toString()
                graphic = container
            }
        }
    }
}
