/*
 * Holds drag payloads in process memory, so a drag gesture carries only a string key on the
 * dragboard. It also defines two shared formats for dragging executions.
 */
package com.weldenor.trading.lot.app.ui.dragndrop

import javafx.scene.input.DataFormat

object DragDropRegistry {
    // Dragged items, keyed by the string placed on the dragboard
    private val dataStore = mutableMapOf<String, Any>()
    val ASSIGNABLE_EXECUTIONS = DataFormat("application/lot-executions")
    val ASSIGNED_EXECUTIONS = DataFormat("application/lot-assigned-executions")
    fun store(key: String, value: Any) {
        dataStore[key] = value
    }
    
    fun get(key: String): Any? = dataStore[key]
    
    /**
     * Removes the entry as it is read, so this call resolves a key at most once.
     */
    fun retrieve(key: String): Any? = dataStore.remove(key)
}
