package com.weldenor.trading.lot.business.pnl.service.period

/** Ein Eintrag gilt als veraltet, sobald sich seine gemerkten Symbolrevisionen von den aktuellen unterscheiden. */
internal class StaleKeyPredicate(private val engine: PeriodPnlEngine) : (PeriodPnlEngine.Key) -> Boolean {
    /**
     * Only the symbols stored in the key are compared; changes to other symbols never mark this
     * entry stale.
     */
    override fun invoke(key: PeriodPnlEngine.Key): Boolean =
        key.revision != engine.revision.value.forSymbols(key.revision.symbols.keys)
}
