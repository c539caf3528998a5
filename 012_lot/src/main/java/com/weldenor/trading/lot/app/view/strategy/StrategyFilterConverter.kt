/*
 * Shows strategy filter values as text, and labels a null or empty value as all strategies.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.util.StringConverter

private class StrategyFilterConverter : StringConverter<String?>() {
    override fun toString(value: String?): String =
        if (value == null || value.isEmpty()) strategyString("openTrades.filter.allStrategies") else value

    /**
     * Null text becomes an empty string, which toString shows with the same all-strategies label.
     */
    override fun fromString(text: String?): String? = text ?: ""
}
