/*
 * Selectable data sources with display labels; stored defaults keep the constant name.
 */
package com.weldenor.trading.lot.app.view.strategy

enum class TitanSource(val label: String) {
    TWS("TWS (live)"),
    DB_STRATEGY("DB – Konto + Strategie Titan")
}
