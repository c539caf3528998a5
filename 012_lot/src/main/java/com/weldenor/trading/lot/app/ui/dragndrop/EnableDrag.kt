/*
 * Makes a node a drag source. When a drag is detected, it stores the item supplier in the registry
 * under a fresh random key. It then puts that key on the dragboard in the given format and shows a
 * snapshot as the drag image.
 */
package com.weldenor.trading.lot.app.ui.dragndrop

import javafx.scene.Node
import javafx.scene.image.Image
import javafx.scene.input.ClipboardContent
import javafx.scene.input.DataFormat
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
fun <T> Node.enableDrag(
    item: () -> T,
    enabled: () -> Boolean,
    format: DataFormat,
    onDragDone: ((DragEvent) -> Unit)? = null,
    createSnapshot: (Node) -> Image = { it.snapshot(null, null) }
) {
    // If enabled() is false, this returns early, so the event stays unconsumed and no drag starts.
    setOnDragDetected { event ->
        if (!enabled()) return@setOnDragDetected

        // Only MOVE is offered, which is the one mode that DropHandler accepts.
        val db = startDragAndDrop(TransferMode.MOVE)
        val content = ClipboardContent()
        
        // Generate unique ID for this drag operation
        val uniqueKey = Uuid.random().toString()
        
        // Store the item supplier
        DragDropRegistry.store(uniqueKey, item)
        
        // Put only the key string in the content
        content[format] = uniqueKey
        
        db.setContent(content)

        // Custom drag view
        val snapshot = createSnapshot(this)
        db.setDragView(snapshot)
        event.consume()
    }

    // The callback gets the finished event; the registry entry is left as it is here.
    setOnDragDone { event ->
        onDragDone?.invoke(event)
    }
}
