package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.command.AllOpenOrdersCommand

/** Fetches all open orders through the connection. */
internal suspend fun TwsConnection.loadOpenOrders(): List<AllOpenOrdersCommand.FlowItem> =
    allOpenOrders()
