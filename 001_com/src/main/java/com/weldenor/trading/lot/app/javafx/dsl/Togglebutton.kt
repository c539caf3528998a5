/*
 * Creates ToggleButtons with optional text and toggle group, and passes them to addAndReturn for
 * Pane or MigPane parents along with the caller's block.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

fun toggleButton(
        text: String? = null,
        toggleGroup: ToggleGroup? = null,
        block: (ToggleButton.() -> Unit)? = null
): ToggleButton {
    val toggleButton = ToggleButton(text)
    // A null group leaves the button outside any group, so it toggles independently of other
    // buttons.
    toggleButton.toggleGroup = toggleGroup
    block?.invoke(toggleButton)

    return toggleButton
}

/**
 * The group is set before the block runs, so the block can read or replace it.
 */
fun MigPane.addToggleButton(text: String? = null, toggleGroup: ToggleGroup? = null, constraints: String? = null, block: (ToggleButton.() -> Unit)? = null) =
        addAndReturn(toggleButton(text, toggleGroup), constraints, block)
fun Pane.addToggleButton(text: String? = null, toggleGroup: ToggleGroup? = null, block: (ToggleButton.() -> Unit)? = null) =
        addAndReturn(toggleButton(text, toggleGroup), block)
