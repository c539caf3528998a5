package com.weldenor.trading.lot.app.view.strategy

/**
 * What an open-trades instance mirrors.
 */
sealed interface OpenTradesSource {
    /** Source keyed by strategy ident. */
    data class ByStrategyIdent(val ident: String) : OpenTradesSource

    /** Source keyed by a reference. */
    data class ByRef(val ref: String) : OpenTradesSource
}
