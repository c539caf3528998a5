package com.weldenor.trading.lot.app.view.settings

import javafx.util.StringConverter

/**
 * Turns a stored value into display text and back; null in either direction becomes an empty
 * string.
 */
class DisplayConverter(private val display: (String) -> String) : StringConverter<String>() {
  override fun toString(value: String?): String = value?.let(display) ?: ""

  // Keeps only the part before the " — " separator that the display text adds
  override fun fromString(text: String?): String = text?.substringBefore(" — ") ?: ""
}
