/*
 * Resolves a future family to the details of one concrete contract: it takes the first contract
 * listed for the family and fetches that contract's details.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureFamilyIdent

suspend fun TwsContractCatalog.loadContinuousFuture(
    futureFamily: FutureFamilyIdent
): ContractDetailsResponse {
    val family = futureFamily.createDomainObject()
    // first() throws NoSuchElementException when the family has no contracts, and the cast throws
    // if that element is not a Contract.
    val contract = getFutureContracts(family)
        .first() as Contract
    return fetchContractDetails(contract)
}
