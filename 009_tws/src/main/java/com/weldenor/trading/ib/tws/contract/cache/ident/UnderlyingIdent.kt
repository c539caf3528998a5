/*
 * Sealed, serializable base for underlying identifiers; each subtype builds an Underlying domain
 * object and exposes a currency.
 */
package com.weldenor.trading.ib.tws.contract.cache.ident

import com.weldenor.trading.common.contract.Underlying
import kotlinx.serialization.Serializable

@Serializable
sealed class UnderlyingIdent : ContractIdent() {
    abstract override fun createDomainObject(): Underlying
    abstract val currency: String
}
