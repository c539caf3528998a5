package com.weldenor.trading.lot.app.view.strategy

/** Замечание к превью. */
sealed interface PreviewNote {
    /** рыночной цены нет. */
    data object NoMarketPrice : PreviewNote

    /** рыночная цена [price] в валюте [currency]. */
    data class MarketPriceBase(val price: String, val currency: String) : PreviewNote
}
