// Stand-in for korlibs.bignumber (BigInt, BigNum) of the korlibs/KorGE libraries, which no reachable registry
// serves under any name tried. Only the members that 006_common's XBigNum and Bignum.kt use, on java.math.
package korlibs.bignumber

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/** Integer of any size (wraps [BigInteger]). */
class BigInt(val big: BigInteger) : Comparable<BigInt> {
    constructor(value: Int) : this(BigInteger.valueOf(value.toLong()))
    constructor(value: Long) : this(BigInteger.valueOf(value))
    constructor(str: String) : this(BigInteger(str))

    operator fun plus(other: BigInt): BigInt = BigInt(big + other.big)
    operator fun minus(other: BigInt): BigInt = BigInt(big - other.big)
    operator fun times(other: BigInt): BigInt = BigInt(big * other.big)
    operator fun div(other: BigInt): BigInt = BigInt(big / other.big)
    operator fun rem(other: BigInt): BigInt = BigInt(big.rem(other.big))
    operator fun unaryMinus(): BigInt = BigInt(big.negate())

    fun toInt(): Int = big.toInt()
    fun toLong(): Long = big.toLong()

    override fun compareTo(other: BigInt): Int = big.compareTo(other.big)
    override fun equals(other: Any?): Boolean = other is BigInt && big == other.big
    override fun hashCode(): Int = big.hashCode()
    override fun toString(): String = big.toString()
}

/** Decimal number: [int] times ten to the power of minus [scale]. */
class BigNum(val int: BigInt, val scale: Int) : Comparable<BigNum> {
    constructor(str: String) : this(BigDecimal(str.trim()))
    private constructor(dec: BigDecimal) : this(BigInt(dec.unscaledValue()), dec.scale())

    private val dec: BigDecimal get() = BigDecimal(int.big, scale)

    /** The digits after the decimal point, as an integer with the sign of the number. */
    val decimalPart: BigInt get() = BigInt(int.big.rem(BigInteger.TEN.pow(maxOf(scale, 0))))

    operator fun plus(other: BigNum): BigNum = BigNum(dec.add(other.dec))
    operator fun minus(other: BigNum): BigNum = BigNum(dec.subtract(other.dec))
    operator fun times(other: BigNum): BigNum = BigNum(dec.multiply(other.dec))

    /** Division truncated to [precision] digits after the decimal point. */
    fun div(other: BigNum, precision: Int): BigNum = BigNum(dec.divide(other.dec, precision, RoundingMode.DOWN))

    fun pow(exponent: Int, precision: Int = scale): BigNum =
        if (exponent < 0) ONE.div(pow(-exponent, precision), precision) else BigNum(dec.pow(exponent))

    /** Same value at [otherScale] digits; digits dropped are truncated toward zero. */
    fun convertToScale(otherScale: Int): BigNum = BigNum(dec.setScale(otherScale, RoundingMode.DOWN))

    fun toBigInt(): BigInt = BigInt(dec.toBigInteger())

    override fun compareTo(other: BigNum): Int = dec.compareTo(other.dec)
    override fun equals(other: Any?): Boolean = other is BigNum && compareTo(other) == 0
    override fun hashCode(): Int = dec.stripTrailingZeros().hashCode()
    override fun toString(): String = dec.toPlainString()

    companion object {
        val ZERO: BigNum = BigNum(BigInt(0), 0)
        val ONE: BigNum = BigNum(BigInt(1), 0)
        val TWO: BigNum = BigNum(BigInt(2), 0)
    }
}
