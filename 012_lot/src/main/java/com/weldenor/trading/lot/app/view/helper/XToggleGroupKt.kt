@file:JvmName("XToggleGroupKt")

package com.weldenor.trading.lot.app.view.helper

import javafx.scene.control.RadioButton
import org.tbee.javafx.scene.layout.MigPane

/**
 * Adds a [RadioButton] to this [MigPane], automatically wired into [toggleGroup].
 *
 * When the user selects this button, [XToggleGroup.selectedValueFlow] is updated to [value].
 * When [XToggleGroup.selectedValueFlow] is set externally, the matching button is auto-selected.
 *
 * @param toggleGroup The [XToggleGroup] to register this button in.
 * @param text The button's visible label.
 * @param value The value associated with this button.
 * @param sCc Optional MigLayout cell constraints passed to [MigPane.add].
 * @param op Additional configuration block applied to the created [RadioButton].
 * @return The newly created [RadioButton].
 *
 * ## Example
 * ```kotlin
 * val PriceType = XToggleGroup(MutableStateFlow("bid"), scope)
 * migPane(padding(10)) {
 *     addXRadioButton(PriceType, "Bid", "bid", "cell 0 0")
 *     addXRadioButton(PriceType, "Ask", "ask", "cell 0 1")
 * }
 * ```
 */
fun <T> MigPane.addXRadioButton(
    toggleGroup: XToggleGroup<T>,
    text: String,
    value: T,
    sCc: String? = null,
    op: RadioButton.() -> Unit = {}
): RadioButton {
    val rb = RadioButton(text).apply {
        this.toggleGroup = toggleGroup
        // Registering the button lets external writes to the flow select it.
        toggleGroup.buttons.add(this)
        // The listener casts this to T, and the collector matches it using equals.
        this.userData = value
        // This runs after wiring, so selecting the button here updates the flow.
        op.invoke(this)
    }
    // A null constraint means the pane's default add is used.
    if (sCc != null) {
        add(rb, sCc)
    } else {
        add(rb)
    }
    return rb
}
