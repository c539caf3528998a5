package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.command.ContractDetailsCommand
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse

import kotlinx.coroutines.flow.toList

/** One-shot contract-details request for [TwsLiveConnection.BROKER_LINK_SENTINEL]
 *  that probes the broker link; returns all collected responses. */
internal class BrokerLinkProbe(private val con: TwsSocketConnection) {
  suspend fun probe(): List<ContractDetailsResponse> {
    val probe =
        ContractDetailsCommand(TwsLiveConnection.BROKER_LINK_SENTINEL)
    // Collects the whole response flow, so this suspends until the command's flow completes.
    return con.executeCommand(probe).toList()
  }
}
