/*
 * Delegates directly to the catalog's fetchContractDetails for any contract, and returns
 * non-nullable details, so callers need no null check.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse

internal class TickSizeLoader(private val catalog: TwsContractCatalog) {
    suspend operator fun invoke(contract: Contract): ContractDetailsResponse {
        return catalog.fetchContractDetails(contract)
    }
}
