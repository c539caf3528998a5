package com.weldenor.trading.lot.relayclient

/**
 * Event-Typ-Konstanten der Lot-Bridge.
 */
object LotEvents {
    /** StrategySnapshot. */
    const val STRATEGY_UPDATE = "strategy.update"

    /** DesktopViewState. */
    const val DESKTOP_UPDATE = "desktop.update"
}
