/*
 * Turns one leg token of an options URL into a leg object. The text is trimmed and URL-decoded,
 * then tried against the future-option, listed-option and underlying patterns in that order, and
 * the first full match builds the leg. Sizes come from a leading minus or an explicit x-quantity,
 * never both, and zero is rejected. A trailing @price is optional.
 */
package com.weldenor.trading.optionstrat.url

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Underlying
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month

object OptionStratLegParser {

    fun parseLeg(text: String, underlying: Underlying): OsLeg {
        val s = text.trim().urlDecoded()
        require(s.isNotBlank()) { "Leeres OsLeg" }
        FUTURE_OPTION_MUSTER.matchEntire(s)?.let { return futureOptionLeg(it, text) }
        OPTION_MUSTER.matchEntire(s)?.let { return optionLeg(it, underlying, text) }
        // Underlying legs need an explicit x-quantity and have no prefix-minus form, so their sign
        // comes from the quantity alone.
        UNDERLYING_MUSTER.matchEntire(s)?.let { m ->
            val (ticker, mengenString, preisString) = m.destructured
            val size = XBigNum(mengenString)
            require(size != XBigNum.ZERO) { "Menge 0 bei »$text«" }
            return OsUnderlyingLeg(
                Underlying.fromSymbol(ticker),
                size,
                preisString.takeIf { it.isNotEmpty() }?.let { XBigNum(it) })
        }
        throw IllegalArgumentException("OsLeg nicht parsebar: »$text«")
    }

    /**
     * Groups are minus, trading class, six-digit expiry, right, strike, size and price; the lazy
     * trading class leaves the last six digits before C or P to the expiry, so .KO241120C64 yields
     * KO and 241120.
     */
    private val OPTION_MUSTER =
        // z. B. .KO241120C64@0.45, -.KO241120C64, .KO241120C64x-2
        Regex("^(-)?\\.([A-Z0-9]+?)(\\d{6})([CP])(\\d+(?:\\.\\d+)?)(?:x(-?\\d+(?:\\.\\d+)?))?(?:@(-?\\d+(?:\\.\\d+)?))?\$")
    private val FUTURE_OPTION_MUSTER =
        // z. B. ./VX9K25C19@0.45, -./VX9K25C19, ./VX9K25C19x-2
        Regex("^(-)?\\./([A-Z0-9]+?)([FGHJKMNQUVXZ])(\\d{2})([CP])(\\d+(?:\\.\\d+)?)(?:x(-?\\d+(?:\\.\\d+)?))?(?:@(-?\\d+(?:\\.\\d+)?))?\$")
    private val UNDERLYING_MUSTER =
        // z. B. KOx100@13.00
        Regex("^([A-Z0-9.]+?)x(-?\\d+(?:\\.\\d+)?)(?:@(-?\\d+(?:\\.\\d+)?))?\$")

    private fun size(minus: String, mengenString: String, text: String): XBigNum {
        val size =
            if (mengenString.isNotEmpty()) {
                // A prefix minus together with an x-quantity is ambiguous and is refused, so
                // -.KO241120C64x2 throws.
                require(minus.isEmpty()) { "Ungültige Kombination aus Präfix-Minus und x-Menge: »$text«" }
                XBigNum(mengenString)
            } else when (minus) {
                "-" -> -XBigNum.ONE
                else -> XBigNum.ONE
            }
        require(size != XBigNum.ZERO) { "Menge 0 bei »$text«" }
        return size
    }

    private fun optionLeg(
        match: MatchResult,
        underlying: Underlying,
        text: String
    ): OsOptionLeg {
        val (minus, tradingClass, expirationString, rightSymbol, strikeString, mengenString, preisString) = match.destructured
        val size = size(minus, mengenString, text)
        val option = Option(
            underlying, tradingClass,
            LocalDate.parse(expirationString, OS_LEG_DATE),
            XBigNum(strikeString), when (rightSymbol) {
                "P" -> Right.PUT
                else -> Right.CALL
            }
        )
        // An empty price group means no @price was given, so the price stays null.
        return OsOptionLeg(option, size, preisString.takeIf { it.isNotEmpty() }?.let { XBigNum(it) })
    }

    private fun futureOptionLeg(
        match: MatchResult,
        text: String
    ): OsUnresolvedFutureOptionLeg {
        val (minus, underlying, monthString, yearString, rightSymbol, strikeString, mengenString, preisString) = match.destructured
        // Month letters follow the order of MONATS_CODES, so K at index 4 gives MAY, and a
        // two-digit year of 25 becomes 2025.
        val month = Month.entries[MONATS_CODES.indexOf(monthString.first())]
        val year = 2000 + yearString.toInt()
        val size = size(minus, mengenString, text)
        return OsUnresolvedFutureOptionLeg(
            underlying, month, year, when (rightSymbol) {
                "P" -> Right.PUT
                else -> Right.CALL
            },
            XBigNum(strikeString), size, preisString.takeIf { it.isNotEmpty() }?.let { XBigNum(it) })
    }

    /**
     * Futures month letters in calendar order, January to December.
     */
    private const val MONATS_CODES = "FGHJKMNQUVXZ"
}
