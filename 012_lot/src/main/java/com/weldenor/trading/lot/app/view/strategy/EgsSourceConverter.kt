/*
 * Converts EgsSource values to and from their rendered text for JavaFX controls; unknown or null
 * text yields null.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.util.StringConverter

class EgsSourceConverter : StringConverter<EgsSource>() {
  override fun toString(o: EgsSource?): String = o?.renderSource() ?: ""
  override fun fromString(string: String?): EgsSource? = EgsSource.entries.find { it.renderSource() == string }
}
