package com.weldenor.trading.lot.app.view.helper

import javafx.scene.control.RadioButton
import javafx.scene.control.ToggleGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * A JavaFX [ToggleGroup] backed by a [MutableStateFlow] that serves as the single source of truth
 * for the currently selected value.
 *
 * ## Usage
 * ```kotlin
 * val group = XToggleGroup(MutableStateFlow("bid"), scope)
 * migPane {
 *     addXRadioButton(group, "Bid", "bid")
 *     addXRadioButton(group, "Ask", "ask")
 * }
 * // Read:   group.selectedValue
 * // Write:  group.selectedValue = "ask"
 * // Observe: group.selectedValueFlow
 * ```
 *
 * @param T The type of value associated with each [RadioButton].
 * @param selectedValueFlow Pre-existing [MutableStateFlow] to use as the backing store.
 * @param scope [CoroutineScope] used for the internal collector.
 */
class XToggleGroup<T>(
    val selectedValueFlow: MutableStateFlow<T>,
    scope: CoroutineScope
) : ToggleGroup() {

    /**
     * Convenience constructor that creates a [MutableStateFlow] initialized with [initialValue].
     */
    constructor(initialValue: T, scope: CoroutineScope) : this(
        MutableStateFlow(initialValue),
        scope
    )

    /**
     * Only buttons listed here can be selected by the collector. A button added after its value
     * was already handled stays unselected until the value changes.
     */
    internal val buttons = mutableListOf<RadioButton>()

    /** The currently selected value. */
    var selectedValue: T
        get() = selectedValueFlow.value
        set(value) {
            selectedValueFlow.value = value
        }

    init {
        selectedToggleProperty().addListener { _, _, toggle ->
            if (toggle != null) {
                @Suppress("UNCHECKED_CAST")
                val selected = toggle.userData as T
                if (selectedValueFlow.value != selected) {
                    selectedValueFlow.value = selected
                }
            }
        }

        // Main dispatcher, because the collector changes JavaFX controls.
        scope.launch(Dispatchers.Main) {
            selectedValueFlow.collect { value ->
                val btn = buttons.find { it.userData == value }
                // Skipping an already selected button avoids firing the listener again.
                if (btn != null && !btn.isSelected) {
                    btn.isSelected = true
                }
            }
        }
    }
}
