/*
 * Models an option chain for one underlying, trading class and expiration, holding a value of type
 * T per strike; getStrikeValue looks up one option's value in it.
 */
package com.weldenor.trading.common.contract.chain

import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OptionChainDef
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Underlying
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

sealed interface OptionChain<T> {
    val underlying: Underlying
    val tradingClass: String
    val expiration: LocalDate
    val timestamp: Instant

    val strikes: List<Strike<T>>

    val def get() = OptionChainDef(underlying, tradingClass, expiration)

    fun getStrikeValue(option: Option): T? {
        // Returns null unless the option's chain definition equals this one; the first strike with
        // an equal strike is used, and any right other than CALL reads putValue.
        if (option.toOptionChainDef() != def) {
            return null
        }
        val strike = strikes.firstOrNull { it.strike == option.strike } ?: return null
        return if (option.right == Right.CALL) {
            strike.callValue
        } else {
            strike.putValue
        }
    }

    fun <S : OptionChain<*>> copy(timestamp: Instant): S
}
