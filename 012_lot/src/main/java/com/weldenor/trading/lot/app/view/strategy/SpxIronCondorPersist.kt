/*
 * Saves the account id with the state's transmit flag and contracts value as the stored iron
 * condor defaults.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.SpxIronCondorDefaults
import com.weldenor.trading.lot.app.relay.SpxIronCondorDefaultsStore

internal class SpxIronCondorPersist(
    private val accountId: String,
    private val s: SpxIronCondorState,
) {
    suspend fun run() {
        val defaults =
            SpxIronCondorDefaults(
                accountId = accountId,
                transmitToExchange = s.transmit,
                contracts = s.contracts,
            )
        // SpxIronCondorDeskSelection and SpxIronCondorTransmitPresetUpdate later read accountId
        // and transmitToExchange back from this stored record.
        SpxIronCondorDefaultsStore.store(defaults)
    }
}
