/*
 * Fetches all open orders as a list of flow items through the supplied TWS connection.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.command.AllOpenOrdersCommand

private class OpenOrdersQuery {

    suspend operator fun invoke(connection: TwsConnection): List<AllOpenOrdersCommand.FlowItem> =
        connection.allOpenOrders()
}
