package com.weldenor.trading.lot.business.account

/** Aggregate account values, keyed by account. Empty when nothing has been received. */
data class AccountFiguresState(
    val dailyPnlByAccount: Map<String, AccountFigure> = emptyMap(),
    val unrealizedPnlByAccount: Map<String, AccountFigure> = emptyMap(),
    val realizedPnlByAccount: Map<String, AccountFigure> = emptyMap(),
    val netLiquidationByAccount: Map<String, AccountFigure> = emptyMap(),
)
