package com.weldenor.trading.lot.app.view.assignment.item

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import kotlin.uuid.Uuid

/**
 * Bereitet das [PnlResult] fuer einen Trade zur Anzeige auf. Ist das Ergebnis noch nicht geladen
 * oder gibt es fuer den Trade keinen Eintrag, wird [TradePnlView.EMPTY] geliefert.
 * Gezaehlt werden nur offene Positionen mit einer Menge ungleich null.
 */
fun tradePnlView(result: PnlResult, tradeUuid: Uuid): TradePnlView {
    if (!result.loaded) return TradePnlView.EMPTY
    val pnl = result.byTrade[tradeUuid] ?: return TradePnlView.EMPTY
    // A trade counts as fully priced only when none of its positions lacks a price; the net figure
    // is rendered on that basis.
    return TradePnlView(
        netPnl = pnl.figures.net.displaySystem(pnl.quality.positionsWithoutPrice == 0),
        openPositionCount = pnl.openPositions.count { it.quantity.compareTo(XBigNum.ZERO) != 0 },
    )
}
