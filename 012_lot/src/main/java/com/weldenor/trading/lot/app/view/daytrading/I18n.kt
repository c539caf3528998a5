package com.weldenor.trading.lot.app.view.daytrading

import com.weldenor.trading.lot.app.i18n.I18n
import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled

/**
 * Every helper below reads from this one bundle, resolved relative to DayTradingBundle.
 */
private const val BUNDLE = "daytrading"

/** Localized, live-updating text for the current Locale. */
fun dayTradingText(key: String): StringBinding = I18n.get(DayTradingBundle::class.java, BUNDLE, key)

/** Localized text as a fixed string. */
fun dayTradingString(key: String): String = I18n.string(DayTradingBundle::class.java, BUNDLE, key)

/** Bind a label's text to a localized key. */
fun Labeled.i18nText(key: String) = textProperty().bind(dayTradingText(key))
