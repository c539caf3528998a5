package com.weldenor.trading.lot.app.price

import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.business.pnl.service.PriceFeedProvider
import kotlinx.coroutines.flow.Flow

/**
 * Adapter, der die gewählte Market-Connection für die neutralen Live-Preis-
 * Schnittstellen nutzt: liefert Feeds ausschließlich über den
 * [ConnectionManager.healthyMarket]. Gibt es keinen gesunden Market,
 * liefert der Provider null.
 * Combo-Verträge sind vom Live-Feed ausgenommen.
 */
object MarketPriceFeedProvider : PriceFeedProvider {
    /**
     * Combos always get null, even with a healthy market; a null market also yields null rather
     * than an empty flow.
     */
    override fun priceFlow(contract: Contract): Flow<MarketPrice>? =
        if (contract is Combo) null else ConnectionManager.healthyMarket?.prices?.priceFlow(contract)
}
