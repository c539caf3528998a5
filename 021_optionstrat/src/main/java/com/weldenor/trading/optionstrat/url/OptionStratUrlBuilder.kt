/*
 * Collects contracts with sizes and optional prices as legs, then lets Strategy.detect match the
 * accumulated legs to a strategy whose URL is built; canBuild reports whether that whole chain
 * succeeds.
 */
package com.weldenor.trading.optionstrat.url

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Cfd
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Underlying

class OptionStratUrlBuilder {
    private val legs = mutableListOf<OsLeg>()

    fun addLeg(contract: Contract, size: XBigNum, price: XBigNum? = null): OptionStratUrlBuilder {
        // Combos and CFDs are rejected at once, so an unsupported contract fails at addLeg rather
        // than at build time.
        when (contract) {
            is Combo -> throw IllegalStateException("Combos are not supported")
            is Cfd -> throw IllegalStateException("CFDs are not supported")
            is Option -> legs.add(OsOptionLeg(contract, size, price))
            is Underlying -> legs.add(OsUnderlyingLeg(contract, size, price))
        }
        return this
    }

    fun buildUrl(): String = detectStrategy().buildUrl()
    fun detectStrategy() = Strategy.detect(legs)
    fun canBuild() = runCatching { buildUrl() }.isSuccess
}
