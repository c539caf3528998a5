package com.weldenor.trading.lot.relayclient

/** Granulare `lot`-Domänen-Scopes der Lot-Kommandos. */
object LotScopes {
    /**
     * Read commands need only READ; preview, activate and deactivate all need STRATEGY.
     */
    const val READ = "lot.read"
    const val STRATEGY = "lot.strategy"
}
