/*
 * Turns EGS strategy data into display strings and table rows for the strategy view. Sources and
 * statuses map to localized text through strategyString and strategyFormat, and strategy messages
 * are passed on to their own render. toOrderItems flattens each row's actions into one
 * EgsOrderItem per action, so every item of a row shares its account and symbol. egsBaseCapital is
 * read again on each access, so the license value is never cached here.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.EgsAction
import com.weldenor.trading.lot.business.strategy.EgsOrderType
import com.weldenor.trading.lot.business.strategy.EgsRow
import com.weldenor.trading.lot.business.strategy.EgsRowStatus
import com.weldenor.trading.lot.business.strategy.EgsStrategy
import mu.KLogger
import mu.KotlinLogging

private val logger: KLogger = KotlinLogging.logger { }

/**
 * Basiskapital aus der Lizenz, falls dort gesetzt — sonst das Kapital des Musterdepots.
 */
internal val egsBaseCapital: XBigNum
    get() = LicenseManager.titanEgsBaseCapital ?: EgsStrategy.MUSTERDEPOT_CAPITAL

internal fun EgsSource.renderSource(): String = when (this) {
    EgsSource.TWS -> strategyString("egs.source.tws")
    EgsSource.DB_STRATEGY -> strategyString("egs.source.dbStrategy")
}

/**
 * Only the two statuses that carry counts go through strategyFormat; Strategy leaves the whole
 * text to its nested message's render.
 */
internal fun EgsStatus.render(): String = when (this) {
    EgsStatus.LoadingMusterdepot -> strategyString("egs.status.loadingMusterdepot")
    is EgsStatus.MusterdepotLoaded -> strategyFormat("egs.status.musterdepotLoaded", positionCount)
    EgsStatus.LoadingPositions -> strategyString("egs.status.loadingPositions")
    is EgsStatus.OrdersComputed -> strategyFormat("egs.status.ordersComputed", orderCount, assetCount)
    is EgsStatus.Strategy -> message.render()
}

/**
 * Ids encode position, e.g. the third action of the second row becomes "1:2"; they are unique
 * within one call but shift if rows or actions are reordered.
 */
internal fun List<EgsRow>.toOrderItems(): List<EgsOrderItem> = flatMapIndexed { rowIndex, row ->
    row.actions.mapIndexed { actionIndex, action ->
        val id = "$rowIndex:$actionIndex"
        // Cancel takes its asset key from the row, while Open and Close take it from the action;
        // Close is always shown as a market order flagged with the ZU_VIEL status.
        when (action) {
            is EgsAction.Cancel -> EgsOrderItem(
                id,
                row.account,
                row.assetKey,
                row.symbol,
                action.size.toMinScale().toString(),
                strategyString("egs.orderTypeCancel.cell"),
                "—",
                strategyString("egs.orderReasonMisplaced.cell"),
            )

            is EgsAction.Open -> EgsOrderItem(
                id,
                row.account,
                action.assetKey,
                row.symbol,
                action.size.toMinScale().toString(),
                action.type.name,
                when {
                    // MKT is checked first, so a market order shows no price even when
                    // resolveOpenPrice is set; a limit order whose limitPrice is null also shows
                    // the dash.
                    action.type == EgsOrderType.MKT -> "—"
                    action.resolveOpenPrice -> strategyString("egs.orderLmtAtOpen.cell")
                    else -> action.limitPrice?.toString() ?: "—"
                },
                row.status.renderEgsRowStatus(),
                row.status.highlight,
            )

            is EgsAction.Close -> EgsOrderItem(
                id,
                row.account,
                action.assetKey,
                row.symbol,
                action.size.toMinScale().toString(),
                "MKT",
                "—",
                EgsRowStatus.ZU_VIEL.renderEgsRowStatus(),
                EgsRowStatus.ZU_VIEL.highlight,
            )
        }
    }
}
