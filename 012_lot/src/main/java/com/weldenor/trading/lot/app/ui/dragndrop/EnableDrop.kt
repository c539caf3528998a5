/*
 * Wires drop handlers onto a node, passing drag-over and drop events to each handler in array
 * order until one returns true. onHover reports the highlight state, and the single-handler forms
 * wrap into the array form.
 */
package com.weldenor.trading.lot.app.ui.dragndrop

import javafx.scene.Node
import javafx.scene.input.DataFormat

// KOTLIN-IDIOMATIC EXTENSION FUNCTIONS
// Single handler
fun <T> Node.enableDrop(
    handler: DropHandler<T>,
    onHover: ((Boolean) -> Unit)? = null
) {
    enableDrop(arrayOf(handler), onHover)
}

// Multiple handlers
fun Node.enableDrop(
    handlers: Array<out DropHandler<*>>,
    onHover: ((Boolean) -> Unit)? = null
) {
    setOnDragOver { event ->
        val accepted = handlers.any { it.onDragOver(event) }
        // Hover turns on once a handler recognises the payload, even if its accept check refused
        // it.
        if (accepted) onHover?.invoke(true)
    }

    setOnDragExited { onHover?.invoke(false) }

    setOnDragDropped { event ->
        onHover?.invoke(false)
        // any stops at the first handler whose format matches and whose registry entry still
        // resolves, so later handlers never see that drop.
        handlers.any { it.onDragDropped(event) }
    }
}

// Simple single-handler version
fun <T> Node.enableDrop(
    action: (T) -> Unit,
    accept: (T) -> Boolean,
    dataformat: DataFormat,
    onHover: ((Boolean) -> Unit)? = null
) {
    enableDrop(DropHandler(action, accept, dataformat), onHover)
}
