package com.weldenor.trading.lot.business.pnl.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/**
 * Restarts on a new selection or a new target currency; each run prepares the selection
 * for the currency once and maps every price tick emitted by [book] through it.
 */
internal fun PnlEngine.pipeline(selections: Flow<LotSelection>, currency: StateFlow<String>): Flow<PnlResult> =
    selections.transformLatest { selection ->
        currency.transformLatest { cur ->
            val prepared = Prepared(selection, cur)
            // Prepared is built once per selection and currency pair, so each price tick reuses
            // it; emitAll suspends until cancelled by a newer currency or selection, which also
            // drops the price stream.
            emitAll(book.prices(selection.openContracts()).map { prepared.tick(it) })
        }
    }
