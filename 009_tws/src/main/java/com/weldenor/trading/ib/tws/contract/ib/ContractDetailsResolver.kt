/*
 * Declares two suspend lookups: contract details by conId, which may yield null, and the
 * ContractIdent derived from such details.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.ContractIdent

interface ContractDetailsResolver {
    suspend fun getContractDetailsByConId(conId: Int) : ContractDetailsResponse?
    suspend fun getContractIdent(details: ContractDetailsResponse) : ContractIdent
}
