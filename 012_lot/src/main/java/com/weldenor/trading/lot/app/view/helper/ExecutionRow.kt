/*
 * Pairs an execution with an observable selection flag.
 */
package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.common.contract.Execution

import javafx.beans.property.SimpleBooleanProperty

/**
 * State view helper for [Execution].
 */
internal data class ExecutionRow(val execution: Execution) {
    /**
     * Starts unselected and is left out of the data class equals and hashCode.
     */
    val selected: SimpleBooleanProperty = SimpleBooleanProperty(false)
}
