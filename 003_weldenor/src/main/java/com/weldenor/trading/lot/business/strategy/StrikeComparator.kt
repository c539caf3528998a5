/*
 * Orders options by ascending strike; equal strikes compare as equal, with no secondary key.
 */
package com.weldenor.trading.lot.business.strategy

private class StrikeComparator : Comparator<com.weldenor.trading.common.contract.Option> {
    override fun compare(a: com.weldenor.trading.common.contract.Option, b: com.weldenor.trading.common.contract.Option): Int =
        compareValues(a.strike, b.strike)
}
