/*
 * Serializable leg that pairs a quantity with a contract identity.
 */
package com.weldenor.trading.ib.tws.contract.cache.ident

import com.weldenor.trading.common.contract.Leg
import kotlinx.serialization.Serializable

@Serializable
data class LegIdent(
    val quantity: Int,
    val contract: ContractIdent
) {
    fun createDomainObject(): Leg {
        // Delegates the contract's conversion and passes the quantity through unchanged.
        return Leg(quantity, contract.createDomainObject())
    }
}
