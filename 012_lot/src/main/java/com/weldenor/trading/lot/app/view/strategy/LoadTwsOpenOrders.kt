package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.command.AllOpenOrdersCommand

/**
 * Runs an allOpenOrders request directly against the given connection.
 */
suspend fun loadTwsOpenOrders(
    connection: TwsConnection
): List<AllOpenOrdersCommand.FlowItem> = connection.allOpenOrders()
