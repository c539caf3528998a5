/*
 * Shows a row of selectable option trading classes for the underlying set on underlyingProperty,
 * loading them through the TWS contract manager in the given coroutine scope. Setting an
 * underlying clears both lists, starts a load job and redraws the row. The job's result fills
 * availableTradingClasses and preselects all of them in selectedTradingClasses inside an fx block.
 * updateUI picks what to show from loading, underlying and the number of classes, and rebuilds the
 * toggle buttons each time. The tri-state checkbox and each toggle button write to
 * selectedTradingClasses, which callers can observe, and then resync each other's displayed state.
 */
package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.OptionTradingClass
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.util.coroutine.fx

import java.util.concurrent.CancellationException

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
import javafx.scene.control.ToggleButton
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private val logger = mu.KotlinLogging.logger { }

/**
 * Trading Class Selector
 *
 * Zeigt keine Buttons vor dem Underlying-Laden.
 * Führt die Trading-Class-Abfrage intern durch.
 * "Alle" Checkbox(-3-Zustände) links, klar getrennt.
 */
class TradingClassSelector(
    private val scope: CoroutineScope
) : HBox() {

    // === Properties ===

    val underlyingProperty: ObjectProperty<Underlying?> = SimpleObjectProperty<Underlying?>().apply {
        // Every change, including one to null, runs the load logic. Setting a value equal to the
        // current one fires no change, so it does not reload.
        addListener { _, _, newValue ->
            onUnderlyingChanged(newValue)
        }
    }

    var underlying: Underlying?
        get() = underlyingProperty.value
        set(value) {
            underlyingProperty.value = value
        }

    /**
     * Public, observable result of the selection. Entries keep insertion order, so after toggling
     * they need not match the order of availableTradingClasses.
     */
    val selectedTradingClasses: ObservableList<OptionTradingClass> = FXCollections.observableArrayList()
    /**
     * Classes from the last completed load, in the order delivered; their indices choose the
     * button colors.
     */
    private val availableTradingClasses: ObservableList<OptionTradingClass> = FXCollections.observableArrayList()

    /**
     * True from the start of a load until its result or failure is applied; while it holds,
     * updateUI shows only the spinner.
     */
    val loadingProperty = SimpleBooleanProperty(false)
    var loading: Boolean
        get() = loadingProperty.value
        set(value) {
            loadingProperty.value = value
        }

    /**
     * Handle of the running load, kept so that a newer underlying can cancel it.
     */
    private var loadJob: Job? = null

    // === UI Komponenten ===

    private val loadingIndicator = ProgressIndicator().apply {
        maxWidth = 20.0
        maxHeight = 20.0
    }

    private val noOptionsLabel = Label().apply {
        i18nText("tradingClassSelector.noOptions.label")
        style = "-fx-text-fill: #888888; -fx-font-style: italic;"
    }

    private val buttonContainer = HBox(6.0).apply {
        alignment = Pos.CENTER_LEFT
    }

    /**
     * Set only when the button row is built, and before any class button is created, because the
     * class buttons' handlers read it.
     */
    private lateinit var alleCheckBox: CheckBox

    // === Initialisierung ===

    init {
        spacing = 8.0
        alignment = Pos.CENTER_LEFT
        padding = Insets(4.0)

        // Initial: Nichts anzeigen
        updateUI()
    }

    // === Datenbeschaffung ===

    private fun onUnderlyingChanged(underlying: Underlying?) {
        // Futures werden nicht unterstützt, dafür gibt es den FutureSelector
        require(underlying !is Future) {
            "TradingClassSelector unterstützt keine Futures. Verwende FutureSelector."
        }

        // Alte Anfrage abbrechen
        loadJob?.cancel()
        // Both lists are emptied before the new load, so nothing stays selected from the previous
        // underlying while loading runs.
        availableTradingClasses.clear()
        selectedTradingClasses.clear()

        if (underlying == null) {
            loading = false
            updateUI()
            return
        }

        loading = true
        updateUI()

        // The query runs in the caller's scope; list and UI updates are done inside fx blocks
        // rather than directly in the coroutine.
        loadJob = scope.launch {
            try {
                val tradingClasses = (ContractManager.impl as TwsContractManager)
                    .getOptionTradingClasses(underlying)

                fx {
                    availableTradingClasses.setAll(tradingClasses)
                    // All loaded classes start out selected, so a single available class, which
                    // gets no buttons, is still selected.
                    selectedTradingClasses.setAll(tradingClasses)
                    loading = false
                    updateUI()
                }
            } catch (e: Exception) {
                // A cancelled job, for example after the underlying changed, is not logged as a
                // failure; the loading flag is reset either way.
                if (e !is CancellationException) {
                    logger.warn(e) { "Laden der Trading-Classes fehlgeschlagen" }
                }
                fx {
                    loading = false
                    updateUI()
                }
            }
        }
    }

    // === UI Aktualisierung ===

    private fun updateUI() {
        // The row is rebuilt from scratch on every call, so the when branches decide its whole
        // content.
        children.clear()

        // Branch order matters. While a load runs with an underlying set and no classes known yet,
        // the spinner is shown, not the no-options label.
        when {
            loading -> {
                children.add(loadingIndicator)
            }
            underlying == null -> {
                // Nichts anzeigen wenn kein Kontraktobjekt gesetzt ist
            }
            availableTradingClasses.isEmpty() -> {
                children.add(noOptionsLabel)
            }
            availableTradingClasses.size == 1 -> {
                // Nur eine → alles auswählen, keine Buttons
            }
            else -> {
                val buttons = createButtonContainer()
                children.add(buttons)
            }
        }
    }

    // === Komponenten-Erzeugung ===

    private fun createButtonContainer(): HBox {
        // The same container instance is reused, so its old children are removed before the
        // checkbox and one fresh button per class are added.
        buttonContainer.children.clear()

        // "Alle" Checkbox ganz links
        alleCheckBox = createAlleCheckBox()
        buttonContainer.children.add(alleCheckBox)

        // Trading-Class Buttons (ToggleButton mit Selektion)
        availableTradingClasses.forEach { info ->
            buttonContainer.children.add(createTradingClassButton(info))
        }

        return buttonContainer
    }

    private fun createAlleCheckBox(): CheckBox {
        return CheckBox().apply {
            updateAlleCheckBoxState(this)
            setOnAction {
                // Example: with 3 available and 3 selected, the selection is cleared; with 3
                // available and 1 selected, all 3 are selected.
                if (selectedTradingClasses.size == availableTradingClasses.size) {
                    // Alle sind ausgewählt → alles abwählen
                    selectedTradingClasses.clear()
                } else {
                    // Nicht alle ausgewählt → alle auswählen
                    selectedTradingClasses.setAll(availableTradingClasses)
                }
                // Button-States aktualisieren und Checkbox-Status neu prüfen
                updateButtonStates()
                updateAlleCheckBoxState(this)
            }
        }
    }

    /**
     * Maps the selected count to the checkbox states: 0 of 4 is unchecked, 4 of 4 is checked, and
     * 2 of 4 is indeterminate.
     */
    private fun updateAlleCheckBoxState(checkBox: CheckBox) {
        val selectedCount = selectedTradingClasses.size
        val totalCount = availableTradingClasses.size

        when {
            selectedCount == 0 -> {
                checkBox.isSelected = false
                checkBox.isIndeterminate = false
            }
            selectedCount == totalCount -> {
                checkBox.isSelected = true
                checkBox.isIndeterminate = false
            }
            else -> {
                checkBox.isIndeterminate = true
            }
        }
    }

    private fun createTradingClassButton(info: OptionTradingClass): ToggleButton {
        // The class's position in the available list picks its palette color.
        // getColorIndexForTradingClass uses the same index, so other views can match this border
        // color.
        val colorIndex = availableTradingClasses.indexOf(info)
        val colorHex = SelectorColorPalette.getColorHex(colorIndex)

        return ToggleButton().apply {
            // Mehrzeiliges Label: zeigt Trading-Class und Multiplier anschaulich an
            graphic = VBox(2.0).apply {
                alignment = Pos.CENTER
                children.addAll(
                    Label(info.tradingClass).apply {
                        style = "-fx-font-weight: bold;"
                    },
                    Label("×${info.multiplier}").apply {
                        style = "-fx-font-size: 10px; -fx-text-fill: #666666;"
                    }
                )
            }
            styleClass.add("trading-class-button")

            style = """
                -fx-background-radius: 4px;
                -fx-padding: 4 12 4 12;
                -fx-focus-color: transparent;
                -fx-faint-focus-color: transparent;
                -fx-border-color: $colorHex;
                -fx-border-width: 0 0 3 0;
            """.trimIndent()

            // The initial toggle state mirrors the current selection, which right after a load is
            // every class.
            isSelected = selectedTradingClasses.contains(info)
            setOnAction {
                if (isSelected) {
                    // Guards against duplicate entries in the selection list.
                    if (!selectedTradingClasses.contains(info)) {
                        selectedTradingClasses.add(info)
                    }
                } else {
                    selectedTradingClasses.remove(info)
                }
                updateAlleCheckBoxState(alleCheckBox)
            }
        }
    }

    /**
     * Returns the position in the available list, or 0 for a class not in it, since indexOf gives
     * -1 in that case.
     */
    fun getColorIndexForTradingClass(info: OptionTradingClass): Int {
        return availableTradingClasses.indexOf(info).coerceAtLeast(0)
    }

    private fun updateButtonStates() {
        // Finds each class button's class by the text of the first label in its graphic and
        // matches it by tradingClass name against the available list. It then sets the toggle to
        // whether that class is in the selection.
        buttonContainer.children
            .filterIsInstance<ToggleButton>()
            .filter { !it.styleClass.contains("trading-class-button-alle") }
            .forEach { button ->
                val vbox = button.graphic as? VBox
                val tcLabel = vbox?.children?.firstOrNull() as? Label
                val tcName = tcLabel?.text
                val tc = availableTradingClasses.find { it.tradingClass == tcName }
                button.isSelected = tc != null && selectedTradingClasses.contains(tc)
            }
    }
}
