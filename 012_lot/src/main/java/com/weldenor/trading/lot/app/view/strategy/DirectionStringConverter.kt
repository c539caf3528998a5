/*
 * Gives Direction values display text for JavaFX controls, showing null as empty text; the
 * conversion only works from Direction to text.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Direction

import javafx.util.StringConverter

private class DirectionStringConverter : StringConverter<Direction?>() {
    override fun toString(value: Direction?) = when (value) {
        null -> ""
        Direction.LONG -> "Bullzone"
        Direction.SHORT -> "Bearzone"
    }

    /**
     * Any text, including null, converts back to no direction.
     */
    override fun fromString(string: String?): Direction? {
        return null
    }
}
