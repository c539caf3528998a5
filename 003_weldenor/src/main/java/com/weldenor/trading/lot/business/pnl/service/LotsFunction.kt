package com.weldenor.trading.lot.business.pnl.service

/**
 * `LotRepository::lots` as a function from a query to its lot selection.
 */
internal class LotsFunction(lotRepository: LotRepository) :
    (PnlQuery) -> LotSelection by lotRepository::lots
