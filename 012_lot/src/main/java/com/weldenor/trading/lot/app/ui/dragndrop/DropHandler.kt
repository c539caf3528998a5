/*
 * Turns a dragboard key back into a typed object for a drop target. On drag-over it reads the
 * registry entry with get and asks accept about it. On drop it removes the entry with retrieve and
 * passes the object to action.
 */
package com.weldenor.trading.lot.app.ui.dragndrop

import javafx.scene.input.DataFormat
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

data class DropHandler<T>(
    val action: (T) -> Unit,
    val accept: (T) -> Boolean,
    val dataformat: DataFormat
) {
    fun onDragOver(event: DragEvent): Boolean {
        val dragboard = event.dragboard

        return if (event.gestureSource != this && dragboard.hasContent(dataformat)) {
            val key = dragboard.getContent(dataformat) as String
            // The registry holds a supplier, so the item is built again on every drag-over event.
            // A missing key or a value that is not a function gives null.
            val obj = (DragDropRegistry.get(key) as? (() -> Any?))?.invoke()
            if (obj != null) {
                @Suppress("UNCHECKED_CAST")
                if (accept(obj as T)) {
                    event.acceptTransferModes(TransferMode.MOVE)
                }
                // The event is consumed even when accept refuses, so true means this handler
                // recognised the payload, not that it accepted it.
                event.consume()
                true
            } else false
        } else false
    }

    fun onDragDropped(event: DragEvent): Boolean {
        val db = event.dragboard
        return if (db.hasContent(dataformat)) {
            val key = db.getContent(dataformat) as String
            // Retrieve removes the registry entry, so a later drop carrying the same key finds
            // nothing and returns false.
            val obj = (DragDropRegistry.retrieve(key) as? (() -> Any?))?.invoke()
            if (obj != null) {
                @Suppress("UNCHECKED_CAST")
                action(obj as T)
                event.isDropCompleted = true
                event.consume()
                true
            } else false
        } else {
            event.isDropCompleted = false
            false
        }
    }
}
