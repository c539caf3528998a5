/*
 * Serializable key for a Combo made of LegIdent legs; createDomainObject converts each leg,
 * keeping list order, and wraps the results in a Combo.
 */
package com.weldenor.trading.ib.tws.contract.cache.ident

import com.weldenor.trading.common.contract.Combo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ComboIdent")
data class ComboIdent(val legs: List<LegIdent>) : ContractIdent() {
    override fun createDomainObject(): Combo {
        return Combo(legs.map { it.createDomainObject() })
    }
}
