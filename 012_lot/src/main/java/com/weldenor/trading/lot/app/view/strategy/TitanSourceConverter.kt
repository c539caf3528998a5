/*
 * Converts TitanSource values to their labels for JavaFX controls and back; null gives an empty
 * string, and unmatched text gives null.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.util.StringConverter

class TitanSourceConverter : StringConverter<TitanSource>() {
    override fun toString(source: TitanSource?) = source?.label ?: ""

    override fun fromString(string: String?) = TitanSource.entries.firstOrNull { it.label == string }
}
