/*
 * Immutable decimal number wrapping a korlibs BigNum, whose scale counts the digits after the
 * decimal point. Each arithmetic operator wraps the BigNum result in a new XBigNum, and Int and
 * Double operands are converted first. Division fixes its precision and then strips trailing zeros
 * through toMinScale. round and ceil both build on floor. Text reaches the type only through the
 * private parse, which splits decimal or exponent notation into an unscaled digit string and a
 * scale.
 */
package com.weldenor.trading.common.bignum

import com.weldenor.trading.common.XBigNumAsDoubleSerializer
import com.weldenor.trading.common.toBigInt
import com.weldenor.trading.common.toXBigNum
import korlibs.bignumber.BigInt
import korlibs.bignumber.BigNum
import kotlinx.serialization.Serializable

@Serializable(with = XBigNumAsDoubleSerializer::class)
data class XBigNum(val value: BigNum) : Comparable<XBigNum> {
    constructor(bi: BigInt, scale: Int) : this(BigNum(bi, scale))
    constructor(str: String) : this(parse(str).value)
    constructor(n: Int) : this(BigInt(n), 0)


    operator fun plus(other: XBigNum): XBigNum = XBigNum(value + (other.value))

    operator fun minus(other: XBigNum): XBigNum = XBigNum(value - (other.value))

    operator fun times(other: XBigNum): XBigNum = XBigNum(value * (other.value))
    operator fun times(other: Int): XBigNum = this * other.toXBigNum()
    /**
     * The Double is converted via its decimal text, e.g. 1.5 becomes 1.5 at scale 1, and is then
     * multiplied by this.
     */
    operator fun times(other: Double): XBigNum = this * other.toXBigNum()

    // Division is carried out with 20 digits of precision, then trailing zeros are dropped
    operator fun div(other: XBigNum): XBigNum = XBigNum(value.div(other.value, 20)).toMinScale()
    operator fun div(other: Int): XBigNum = this / other.toXBigNum()
    operator fun div(other: Double): XBigNum = this / other.toXBigNum()

    operator fun unaryMinus(): XBigNum = ZERO - this
    fun abs(): XBigNum = if (this > ZERO) this else -this

    fun pow(exponent: Int): XBigNum = pow(exponent, precision = 32)

    fun pow(exponent: Int, precision: Int): XBigNum {
        return XBigNum(value.pow(exponent, precision))
    }


    override fun compareTo(other: XBigNum): Int = value.compareTo(other.value)

    operator fun rangeTo(that: XBigNum): XClosedBigNumRange = XClosedBigNumRange(this, that)


    /**
     * Round to nearest multiple of [step] (default = 1 => round to 0..0.5 to 0, 0.5..1 to 1)
     */
    fun round(step: XBigNum = ONE): XBigNum {
        // Example with step 0.5 and this 7.3: floor gives 7.0, the distance 0.3 doubled is 0.6,
        // which exceeds 0.5, so 7.5 is returned; an exact half such as 7.25 doubles to 0.5 and
        // stays at 7.0.
        val fl = floor(step)
        val distTofl = this - fl
        return if ((distTofl + distTofl) <= step) fl else fl + step
    }

    /**
     * Nearest greater or equal multiple of [step]
     */
    fun ceil(step: XBigNum = ONE): XBigNum {
        val fl = floor(step)
        // Returns this unchanged when it is already a multiple; otherwise one step above the
        // floor, e.g. 7.1 with step 0.5 gives 7.0 + 0.5 = 7.5.
        return if (this == fl) this else fl + step
    }


    /**
     * Nearest less or equal multiple of [step]
     */
    fun floor(step: XBigNum = ONE): XBigNum {
        // The quotient is converted to scale 0 and multiplied back; if that multiple lands above
        // this, one step is subtracted, so the result never exceeds this. Example: 7.3 / 0.5 =
        // 14.6, which gives 7.0, or 7.5, which the check lowers to 7.0.
        val fcdt = (this / step).truncate() * step
        return if (fcdt > this) fcdt - step else fcdt
    }

    override fun toString(): String = value.toString()


    /**
     * Hashes the trailing-zero-stripped form, so 1.50 and 1.5 produce the same hash.
     */
    override fun hashCode(): Int = toMinScale().value.hashCode()

    override fun equals(other: Any?): Boolean = when (other) {
        is XBigNum -> value == other.value
        is BigNum -> {
            // Comparing with a bare BigNum is allowed, but every such call prints a warning to
            // standard output.
            println("Warning: comparing XBigNum with BigNum")
            value == other
        }

        else -> false
    }


    fun convertToScale(otherScale: Int): XBigNum =
        XBigNum(value.convertToScale(otherScale))

    val scale: Int get() = value.scale
    fun increaseScale(step: Int): XBigNum =
        convertToScale(value.scale + step)

    fun decreaseScale(step: Int): XBigNum =
        convertToScale(value.scale - step)


    fun truncate(): XBigNum = convertToScale(0)

    fun fractionalPart(): XBigNum = this - truncate()

    fun toInt(): Int = value.toBigInt().toInt()

    fun isGanzzahlig(): Boolean = (fractionalPart() == ZERO)

    fun toMinScale(): XBigNum {
        var x = value
        // Drops one decimal digit per pass while the scale is positive and the last digit of
        // decimalPart is 0, so 1.2500 at scale 4 becomes 1.25 at scale 2; the loop never goes
        // below scale 0, so 100 keeps its zeros.
        while (x.scale > 0 && (x.decimalPart).rem("10".toBigInt()) == "0".toBigInt()) {
            x = x.convertToScale(x.scale - 1)
        }

       return XBigNum(x)
    }

    companion object {

        val MINUS_ONE: XBigNum  = XBigNum(BigNum(BigInt(-1), 0))
        val ZERO: XBigNum      = XBigNum(BigNum.ZERO)
        val ONE: XBigNum       = XBigNum(BigNum.ONE)
        val TWO: XBigNum       = XBigNum(BigNum.TWO)

        /**
         * Backs the String constructor and throws IllegalArgumentException for blank, sign-only,
         * non-digit, repeated-dot or malformed exponent input.
         */
        private fun parse(str: String): XBigNum {
            // Very small, dependency-free parser that handles ordinary decimal inputs like:
            // "123", "-0.00", "1_000.25", "+.5", "5.", "1e3", "2E-2", " 42 "
            val n = str.length

            // Trim whitespace
            var i = 0
            // i and j close in on the first and last non-whitespace characters; i > j afterwards
            // means the text was blank.
            var j = n - 1
            while (i <= j && str[i].isWhitespace()) i++
            while (j >= i && str[j].isWhitespace()) j--
            if (i > j) throw IllegalArgumentException("Empty numeric literal")

            // Optional sign
            var negative = false
            when (str[i]) {
                '+' -> i++
                '-' -> { negative = true; i++ }
            }
            // A lone sign such as "-" leaves nothing to parse.
            if (i > j) throw IllegalArgumentException("Invalid number: $str")

            // Collect mantissa digits; track fractional length and whether any non-zero digit occurs to detect -0.00 -> 0
            val digits = StringBuilder((j - i + 1).coerceAtLeast(0))
            // seenDigit rejects inputs such as "." or "_", and nonZeroDigit later decides whether
            // a minus sign is kept.
            var seenDot = false
            var fracLen = 0
            var seenDigit = false
            var nonZeroDigit = false

            var k = i
            loop@ while (k <= j) {
                val ch = str[k]
                when (ch) {
                    '_' -> {
                        // ignore underscores within numbers
                    }
                    '.' -> {
                        if (seenDot) throw IllegalArgumentException("Multiple decimal points: $str")
                        seenDot = true
                    }
                    'e', 'E' -> {
                        // exponent handled after mantissa
                        break@loop
                    }
                    else -> {
                        if (ch !in '0'..'9') throw IllegalArgumentException("Invalid character '$ch' in: $str")
                        seenDigit = true
                        digits.append(ch)
                        if (ch != '0') nonZeroDigit = true
                        // Only digits after the dot count toward fracLen, which becomes the base
                        // scale.
                        if (seenDot) fracLen++
                    }
                }
                k++
            }
            if (!seenDigit) throw IllegalArgumentException("Invalid number: $str")
            if (digits.isEmpty()) throw IllegalArgumentException("Invalid digits in: $str")

            // Exponent
            var exponent = 0
            // This is reached only when the mantissa loop stopped at e or E, because any other
            // character would already have thrown.
            if (k <= j && (str[k] == 'e' || str[k] == 'E')) {
                k++
                if (k > j) throw IllegalArgumentException("Invalid exponent in: $str")
                var expNeg = false
                when (str[k]) {
                    '+' -> k++
                    '-' -> { expNeg = true; k++ }
                }
                if (k > j) throw IllegalArgumentException("Invalid exponent in: $str")
                var seenExpDigit = false
                while (k <= j) {
                    val ch = str[k]
                    if (ch == '_') { k++; continue }
                    if (ch !in '0'..'9') throw IllegalArgumentException("Invalid exponent character '$ch' in: $str")
                    seenExpDigit = true
                    // The guard keeps exponent * 10 + d within Int.MAX_VALUE, whose last digit is
                    // 7.
                    val d = ch - '0'
                    // guard overflow lightly
                    if (exponent > Int.MAX_VALUE / 10 || (exponent == Int.MAX_VALUE / 10 && d > 7)) {
                        throw IllegalArgumentException("Exponent overflow: $str")
                    }
                    exponent = exponent * 10 + d
                    k++
                }
                if (!seenExpDigit) throw IllegalArgumentException("Invalid exponent in: $str")
                if (expNeg) exponent = -exponent
            }

            // Compute scale and construct BigNum
            val scale = fracLen - exponent

            // With scale = fracLen - exponent, "12.5" gives digits "125" at scale 1, "2E-2" gives
            // "2" at scale 2, and "1e3" gives "1" at scale -3.
            val s = digits.toString()
            var intPart = BigInt(s) // parses unscaled integer

            // Preserve conventional behavior: treat -0.00 as 0 (no sign)
            if (negative && nonZeroDigit) {
                // The value is negated only when some digit is non-zero, so "-0.00" yields an
                // unsigned zero at scale 2.
                intPart = intPart.unaryMinus()
            }

            return XBigNum(BigNum(intPart, scale))
        }

    }
}
