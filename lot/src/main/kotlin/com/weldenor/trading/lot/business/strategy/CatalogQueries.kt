package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.IContractCatalog
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Underlying
import kotlinx.datetime.LocalDate

// Option-chain queries in the form the strategies ask them: by underlying (and trading class), with
// the chain optionally narrowed to the out-of-the-money side of a spot price.

/** The expiration dates of [underlying]'s options, of one [tradingClass] or of all, earliest first. */
internal suspend fun IContractCatalog.getOptionExpirations(
    underlying: Underlying,
    tradingClass: String? = null,
): List<LocalDate> =
    getOptionTradingClasses(underlying)
        .filter { tradingClass == null || it.tradingClass == tradingClass }
        .flatMap { getOptionExpirations(it) }
        .map { it.expiration }
        .distinct()
        .sorted()

/**
 * The options of [underlying] expiring on [expiration]; with a [spot] price only the out-of-the-money
 * ones (puts below, calls above the spot).
 */
internal suspend fun IContractCatalog.searchOptions(
    underlying: Underlying,
    expiration: LocalDate,
    spot: XBigNum? = null,
    minStrike: XBigNum? = null,
    maxStrike: XBigNum? = null,
    right: Right? = null,
    tradingClass: String? = null,
): List<Option> =
    getOptions(underlying, expiration, minStrike = minStrike, maxStrike = maxStrike, right = right, tradingClass = tradingClass)
        .filter { option ->
            spot == null || when (option.right) {
                // A strike equal to the spot passes neither test, so the at-the-money option is
                // dropped. Example: with spot 5000, the 4995 put and the 5005 call remain, and
                // both 5000 options are left out.
                Right.PUT -> option.strike < spot
                Right.CALL -> option.strike > spot
            }
        }
