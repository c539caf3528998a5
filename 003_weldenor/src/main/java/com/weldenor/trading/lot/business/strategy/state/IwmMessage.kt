/*
 * Messages for loading open positions and reporting how many were found.
 */
package com.weldenor.trading.lot.business.strategy.state

sealed interface IwmMessage: StrategyMessage {
    data object LoadingOpenPositions: IwmMessage
    data class OpenPositionsFound(val count: Int): IwmMessage
}
