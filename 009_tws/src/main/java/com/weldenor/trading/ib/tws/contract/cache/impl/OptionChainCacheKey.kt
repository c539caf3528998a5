package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Equality is still generated over all three fields, which the custom hash also covers.
 */
@Serializable
data class OptionChainCacheKey(
    val underlying: UnderlyingIdent,
    val expiration: LocalDate,
    val right: Right,
) {
    // Hashes the enum by its name so the value does not depend on identity hash codes.
    override fun hashCode(): Int {
        // Folds fields in declaration order with multiplier 31.
        var result = underlying.hashCode()
        result = 31 * result + expiration.hashCode()
        result = 31 * result + right.name.hashCode()
        return result
    }
}
