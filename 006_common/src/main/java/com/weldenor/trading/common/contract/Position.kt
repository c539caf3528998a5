/*
 * Serializable holding in one contract with a fixed size but mutable prices; XBigNum fields need a
 * contextual serializer registered at runtime.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class Position(
    val contract: Contract,
    @Contextual val size: XBigNum,
    @Contextual var averagePrice: XBigNum,
    @Contextual var exitPrice: XBigNum? = null
)
