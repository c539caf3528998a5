/*
 * Pairs a leg's quantity with the contract details the catalog fetches for that leg's contract, in
 * the form ComboContractBuilder collects as bag legs.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse

internal class LegLoader(private val leg: Leg, private val catalog: TwsContractCatalog) {
    suspend operator fun invoke(): Pair<Int, ContractDetailsResponse> {
        val quantity = leg.quantity
        val contractDetails = catalog.fetchContractDetails(leg.contract)
        return quantity to contractDetails
    }
}
