/*
 * Two-valued position side; multiplier turns it into a sign factor for arithmetic.
 */
package com.weldenor.trading.common.contract

enum class Direction {
    LONG,
    SHORT
    ;
    val multiplier get() = when (this) {
        LONG -> 1.0
        SHORT -> -1.0
    }

    /**
     * The empty companion lets other files attach extension members to Direction itself.
     */
    companion object
}
