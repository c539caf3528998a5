package com.weldenor.trading.lot.util.coroutine

import javafx.beans.property.Property

/**
 * Sets [value] only when it differs (by equals) from the current value, so listeners and cell
 * redraws fire only for real changes.
 */
fun <T> Property<T>.setIfChanged(value: T) {
    // The comparison is null-safe. An equal but distinct instance is not stored, so the old
    // instance stays.
    if (this.value != value) {
        this.value = value
    }
}
