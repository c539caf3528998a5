/*
 * Sealed serializable root for contract keys; each subclass rebuilds its own Contract through
 * createDomainObject.
 */
package com.weldenor.trading.ib.tws.contract.cache.ident

import com.weldenor.trading.common.contract.Contract
import kotlinx.serialization.Serializable

@Serializable
sealed class ContractIdent {

    abstract fun createDomainObject(): Contract
}
