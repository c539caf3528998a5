/*
 * Turns the strategy's rows into the flat order list shown in the UI, one item per action, so a
 * row with no actions adds nothing. Cancel items take the asset key from the row. Open and Close
 * items take it from the action. Cancel and Close items carry a fixed status, while Open items
 * show the row's own status. For example, row 1 with two actions yields the ids "1:0" and "1:1". A
 * dash stands in wherever no price applies.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.EquityGrowthSystemAction
import com.weldenor.trading.lot.business.strategy.EquityGrowthSystemRow
import com.weldenor.trading.lot.business.strategy.TitanOrderType
import com.weldenor.trading.lot.business.strategy.TitanStatus

/**
 * Mappt die Zeilen der Strategie ([EquityGrowthSystemRow]) auf die flache Order-Liste der UI.
 * Eine Zeile mit mehreren Aktionen wird in mehrere [TitanOrderItem]s aufgefaechert (Konto und
 * Symbol kommen aus der Zeile). IDs haben die Form `"zeile:aktion"`.
 */
internal fun List<EquityGrowthSystemRow>.toOrderItems(): List<TitanOrderItem> =
    flatMapIndexed { r, row ->
        row.actions.mapIndexed { a, action ->
            val id = "$r:$a"
            // The when is the lambda's value and has no else branch, so every action kind needs
            // its own branch here.
            when (action) {
                is EquityGrowthSystemAction.Cancel -> TitanOrderItem(
                    id,
                    row.account,
                    row.assetKey,
                    row.symbol,
                    action.size.toMinScale().toString(),
                    "Storno",
                    "\u2014",
                    "fehlplatziert",
                )
                is EquityGrowthSystemAction.Open -> TitanOrderItem(
                    id,
                    row.account,
                    action.assetKey,
                    row.symbol,
                    action.size.toMinScale().toString(),
                    action.type.name,
                    when {
                        // MKT is tested first, so a market order shows a dash even when
                        // resolveOpenPrice is set or a limit price exists.
                        action.type == TitanOrderType.MKT -> "\u2014"
                        // resolveOpenPrice wins over limitPrice, and a null limitPrice falls back
                        // to the dash.
                        action.resolveOpenPrice -> "@Open"
                        else -> action.limitPrice?.toString() ?: "\u2014"
                    },
                    row.status.label,
                    row.status.highlight,
                )
                is EquityGrowthSystemAction.Close -> TitanOrderItem(
                    id,
                    row.account,
                    action.assetKey,
                    row.symbol,
                    action.size.toMinScale().toString(),
                    "MKT",
                    "\u2014",
                    TitanStatus.ZU_VIEL.label,
                    TitanStatus.ZU_VIEL.highlight,
                )
            }
        }
    }
