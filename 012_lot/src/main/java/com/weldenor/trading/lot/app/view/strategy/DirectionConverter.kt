/*
 * Turns a trade direction into localized zone text for JavaFX controls: LONG shows the bull label
 * and SHORT the bear label.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Direction

import javafx.util.StringConverter

class DirectionConverter : StringConverter<Direction>() {
    override fun toString(value: Direction?): String = when (value) {
        // Null shows as blank text rather than failing.
        null              -> ""
        Direction.LONG    -> strategyString("mms.zone.bull")
        Direction.SHORT   -> strategyString("mms.zone.bear")
    }
    // Display only: text is never parsed back into a direction.
    override fun fromString(string: String?): Direction? = null
}
