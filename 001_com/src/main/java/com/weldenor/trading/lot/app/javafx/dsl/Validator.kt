/*
 * Declares Validator; its validate does nothing unless an implementation overrides it.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.Control

interface Validator {
    fun validate(control: Control) {
        // Do nothing
    }

    val requireNotNull: Boolean
}
