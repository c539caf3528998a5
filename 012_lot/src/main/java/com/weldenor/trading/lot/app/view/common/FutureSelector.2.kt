package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.FutureFamily
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.ScrollPane
import javafx.scene.control.ToggleButton
import javafx.scene.control.Tooltip
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.YearMonth
import kotlinx.datetime.format.char

/**
 * Wiederverwendbare Komponente zur Auswahl von Futures innerhalb einer FutureFamily.
 * Zeigt einen prominenten "Alle" Checkbox (ohne Label) und mehrere Toggle-Buttons für die verfügbaren Futures.
 * Die Buttons sind farblich markiert (entsprechend der Position in der Liste der verfügbaren Futures).
 */
class FutureSelector(private val scope: CoroutineScope) : HBox() {

    /**
     * FutureFamily-Property. Wird ein neuer Wert gesetzt, laden wir automatisch alle
     * verfügbaren Futures und selektieren alle mit vorhandenen Optionen (Expirations).
     * Zusätzlich wird das Continuous Future ermittelt.
     */
    val futureFamilyProperty: ObjectProperty<FutureFamily?> = SimpleObjectProperty<FutureFamily?>().also { prop ->
        prop.addListener { _, _, newValue -> onFutureFamilyChanged(newValue) }
    }
    var futureFamily: FutureFamily?
        get() = futureFamilyProperty.value
        set(value) {
            futureFamilyProperty.value = value
        }

    /**
     * Liste der ausgewählten Futures in der Auswahlreihenfolge.
     * Wird nach dem Laden mit allen Futures mit Optionen befüllt.
     */
    val selectedFutures: ObservableList<Future> = FXCollections.observableArrayList()

    // Property: true wenn Futures geladen werden
    val loadingProperty = SimpleBooleanProperty(false)
    var loading: Boolean
        get() = loadingProperty.value
        set(value) {
            loadingProperty.value = value
        }

    // Interne Datenstrukturen
    private val availableFutures = FXCollections.observableArrayList<Future>()
    private val futuresWithExpirations = mutableSetOf<Future>()

    // Continuous Future der FutureFamily
    private var continuousFuture: Future? = null

    // Coroutine-Job für das Laden (um laufende Ladevorgänge abzubrechen)
    private var loadJob: Job? = null

    // Ladeindikator
    private val loadingIndicator = ProgressIndicator().apply {
        maxWidth = 20.0
        maxHeight = 20.0
    }

    // Label für "keine Futures verfügbar"
    private val noFuturesLabel = Label().apply {
        i18nText(this, "futureSelector.noFutures.label")
        style = "-fx-text-fill: #888888; -fx-font-style: italic;"
    }

    /**
     * Container für die Toggle-Buttons
     */
    private val buttonContainer = HBox(6.0).apply {
        alignment = Pos.CENTER_LEFT
    }

    /**
     * ScrollPane für die Futures-Buttons
     */
    private val scrollPane = ScrollPane().apply {
        isFitToHeight = true
        hbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
        vbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        style = "-fx-background-color: transparent; -fx-background: transparent;"
        minHeight = 60.0
        prefHeight = 60.0
    }

    // Einmaliger Date-Formatter für Jahr+Monat (MMM YY)
    private val monthYearFormatter = YearMonth.Format {
        monthName(GERMAN_SHORT_MONTHS)
        char(' ')
        yearTwoDigits(2000)
    }

    /**
     * Wird aufgerufen, wenn sich die FutureFamily ändert.
     * Lädt alle Futures, prüft deren Optionen und selektiert alle mit vorhandenen Optionen.
     */
    private fun onFutureFamilyChanged(futureFamily: FutureFamily?) {
        // Vorherige Ladevorgänge abbrechen
        loadJob?.cancel()

        // Daten zurücksetzen
        availableFutures.clear()
        selectedFutures.clear()
        futuresWithExpirations.clear()
        continuousFuture = null

        if (futureFamily == null) {
            loading = false
            updateUI()
            return
        }

        // Ladevorgang starten
        loading = true
        updateUI()
        // Both lookups run as children of this job, so cancelling it on the next family change
        // also cancels them; the results are only applied inside fx, so a cancelled run never
        // touches the lists.
        loadJob = scope.launch {
            try {
                coroutineScope {
                // Futures- und Continuous-Future parallel laden
                val futuresDeferred = async { futureFamily.getFutures() }
                val continuousDeferred = async {
                    try {
                        futureFamily.getContinuousFuture()
                    } catch (e: Exception) {
                        // Cancellation is rethrown implicitly by returning null only when it is
                        // not logged; a missing continuous future just means no button gets the
                        // dot prefix.
                        if (e !is kotlinx.coroutines.CancellationException) {
                            logger.warn { "Continuous Future nicht ladbar: $e" }
                        }
                        null
                    }
                }
                // Sorted by year, then month, so button order and palette colours follow expiry
                // order regardless of how getFutures returns them.
                val allFutures = futuresDeferred.await().sortedWith(compareBy({ it.year }, { it.month }))
                val continuous = continuousDeferred.await()

                // Optionen für jeden Future parallel prüfen
                val futuresWithEnabled = allFutures.map { future ->
                    async {
                        try {
                            // With no catalog every future counts as having no expirations, so all
                            // buttons appear greyed out and nothing is selected.
                            val expirations = ConnectionManager.catalog?.getOptionExpirations(future) ?: emptyList()
                            future to expirations.isNotEmpty()
                        } catch (e: Exception) {
                            if (e !is kotlinx.coroutines.CancellationException) {
                                logger.warn { "Options-Expirations für $future nicht ladbar: $e" }
                            }
                            // A failing lookup for one future only disables that future; the other
                            // lookups still complete and awaitAll does not fail.
                            future to false
                        }
                    }
                }.awaitAll()

                val initiallyEnabled = futuresWithEnabled
                    .filter { it.second }
                    .map { it.first }
                    .toSet()

                // Ergebnisse auf dem FX-Thread übernehmen
                fx {
                    // All state is replaced in one fx block, so the UI never sees the new futures
                    // without their expiration set or selection.
                    availableFutures.setAll(allFutures)
                    futuresWithExpirations.clear()
                    futuresWithExpirations.addAll(initiallyEnabled)
                    continuousFuture = continuous
                    // Initial selection is a set, so its order follows the set's iteration order,
                    // which here matches the sorted allFutures order.
                    selectedFutures.setAll(initiallyEnabled)
                    loading = false
                    updateUI()
                }
                }
            } catch (e: Exception) {
                // On failure the lists stay empty from the reset, so the UI falls back to the "no
                // futures" label.
                if (e !is kotlinx.coroutines.CancellationException) {
                    logger.warn(e) { "Laden der Futures fehlgeschlagen" }
                }
                fx {
                    loading = false
                    updateUI()
                }
            }
        }
    }

    /**
     * Aktualisiert die UI basierend auf dem aktuellen Zustand.
     */
    private fun updateUI() {
        // The whole content is rebuilt on each call; a fresh "Alle" checkbox is created every
        // time, replacing alleCheckBox.
        children.clear()

        when {
            // Ladevorgang aktiv
            loading -> children.add(loadingIndicator)

            // Keine FutureFamily gewählt oder keine Futures geladen
            futureFamily == null || availableFutures.isEmpty() -> {
                // A null family shows nothing at all, while a loaded family with zero futures
                // shows the label.
                if (futureFamily != null) {
                    children.add(noFuturesLabel)
                }
            }

            // Nur ein Future vorhanden (sinnlos für Auswahl)
            availableFutures.size == 1 && futuresWithExpirations.size == 1 -> {
                // Leer lassen - kein Button nötig bei nur einem Future
            }

            // Mehrere Futures verfügbar
            else -> children.add(createContent())
        }
    }

    // Checkbox für "Alle" Option
    private lateinit var alleCheckBox: CheckBox

    /**
     * Erstellt den Hauptinhalt mit "Alle" Checkbox und Futures-Buttons.
     */
    private fun createContent(): HBox {
        // "Alle" Checkbox
        alleCheckBox = createAlleCheckBox()

        // Future-Buttons in ScrollPane
        buttonContainer.children.clear()
        // Buttons are added in availableFutures order; updateButtonStates relies on the button
        // index matching this list index.
        availableFutures.forEach { future ->
            val button = createFutureButton(future)
            buttonContainer.children.add(button)
        }
        scrollPane.content = buttonContainer

        // Komplette Komponente: Checkbox + ScrollPane
        return HBox(8.0, alleCheckBox, scrollPane).apply {
            alignment = Pos.CENTER_LEFT
            fillHeightProperty().value = false
        }
    }

    /**
     * Erstellt die "Alle" Auswahl-Checkbox.
     */
    private fun createAlleCheckBox(): CheckBox {
        return CheckBox().apply {
            updateAlleCheckBoxState(this)
            alignment = Pos.CENTER
            setOnAction {
                // Alle auswählen/abwählen (nur Futures mit Optionen)
                val selectableFutures = availableFutures.filter { it in futuresWithExpirations }
                // Comparing only sizes works because selectedFutures can only contain futures with
                // expirations; e.g. 3 of 3 selected means clear, 2 of 3 means select all.
                if (selectedFutures.size == selectableFutures.size) {
                    // Alle abwählen
                    selectedFutures.clear()
                } else {
                    // Alle auswählen (in Reihenfolge)
                    selectedFutures.setAll(selectableFutures)
                }
                // Buttons are updated by hand since the toggle buttons are not bound to
                // selectedFutures.
                updateButtonStates()
                updateAlleCheckBoxState(this)
            }
        }
    }

    /**
     * Aktualisiert den Zustand der "Alle" Checkbox.
     */
    private fun updateAlleCheckBoxState(checkBox: CheckBox) {
        val selectedCount = selectedFutures.size
        val totalCount = futuresWithExpirations.size

        when {
            selectedCount == 0 -> {
                checkBox.isSelected = false
                checkBox.isIndeterminate = false
            }
            // With no futures with expirations both counts are 0 and the first branch wins, so the
            // checkbox shows unchecked.
            selectedCount == totalCount -> {
                checkBox.isSelected = true
                checkBox.isIndeterminate = false
            }
            else -> {
                // isSelected is left as is; only the indeterminate flag marks a partial selection.
                checkBox.isIndeterminate = true
            }
        }
    }

    /**
     * Erstellt einen Toggle-Button für einen Future mit Farbe.
     * Zeigt TradingView-Symbol, Jahr und Monat an.
     * Futures ohne Optionen werden ausgegraut und sind nicht klickbar.
     */
    private fun createFutureButton(future: Future): ToggleButton {
        // Farbe basierend auf Index in der vollständigen Liste (nicht erst nach Auswahl)
        val index = availableFutures.indexOf(future)
        // The colour comes from the position in the full list, so a future keeps its colour
        // whether or not it is selected.
        val colorHex = SelectorColorPalette.getColorHex(index)
        val hasExpirations = future in futuresWithExpirations

        // TradingView-Symbol (Root-Symbol + Monatscode + Jahr)
        val tvSymbol = "${future.family.rootSymbol}${future.monthCode}${future.year}"

        // Jahr+Monat formatieren
        val yearMonth = YearMonth(future.year, future.month.ordinal + 1)
        val formattedDate = monthYearFormatter.format(yearMonth)

        // Continuous Future hat einen Punkt als Prefix
        val isContinuous = future == continuousFuture
        val symbolLabel = if (isContinuous) "● $tvSymbol" else tvSymbol

        return ToggleButton().apply {
            graphic = VBox(0.0).apply {
                alignment = Pos.CENTER
                children.addAll(
                    Label(symbolLabel).apply {
                        style = "-fx-font-weight: bold; -fx-text-fill: #333333;"
                    },
                    Label(formattedDate).apply {
                        style = "-fx-font-size: 10px; -fx-text-fill: #666666;"
                    }
                )
            }
            styleClass.add("future-button")
            if (isContinuous) {
                styleClass.add("continuous-future")
            }
            style = """
                -fx-background-radius: 4px;
                -fx-padding: 4 8 4 8;
                -fx-focus-color: transparent;
                -fx-faint-focus-color: transparent;
                -fx-border-color: $colorHex;
                -fx-border-width: 0 0 3 0;
                ${if (!hasExpirations) "-fx-opacity: 0.5;" else ""}
            """.trimIndent()

            if (hasExpirations) {
                isSelected = future in selectedFutures
                setOnAction {
                    if (isSelected) {
                        // The guard prevents duplicates; a new selection is appended, keeping
                        // selectedFutures in click order.
                        if (future !in selectedFutures) {
                            selectedFutures.add(future)
                        }
                    } else {
                        selectedFutures.remove(future)
                    }
                    // alleCheckBox is initialised by createContent before any button is created,
                    // so it is set when this handler runs.
                    updateAlleCheckBoxState(alleCheckBox)
                }
            } else {
                // Bei fehlenden Optionen: Tooltip anzeigen
                isSelected = false
                val tooltip = Tooltip()
                tooltip.textProperty().bind(commonText("futureSelector.noExpirations.tooltip"))
                setTooltip(tooltip)
                // Klick ignorieren
                setOnAction { isSelected = false }
            }
        }
    }

    /**
     * Gibt den Farbindex für einen Future zurück.
     */
    fun getColorIndexForFuture(future: Future): Int {
        // A future not in the list yields -1, which is clamped to colour index 0.
        return availableFutures.indexOf(future).coerceAtLeast(0)
    }

    /**
     * Aktualisiert die Button-Auswahlzustände basierend auf selectedFutures.
     */
    private fun updateButtonStates() {
        // Disabled buttons are skipped so they keep their forced unselected state.
        buttonContainer.children.filterIsInstance<ToggleButton>().forEachIndexed { index, button ->
            val future = availableFutures.getOrNull(index)
            if (future != null && future in futuresWithExpirations) {
                button.isSelected = future in selectedFutures
            }
        }
    }

    init {
        spacing = 8.0
        alignment = Pos.CENTER_LEFT
        padding = Insets(4.0)
        // Runs with no family set, so the component starts out empty.
        updateUI()
    }
}
