/*
 * Maps XBigNum fields onto BigDecimal columns by way of strings. Reads use toPlainString, so no
 * exponent form reaches XBigNum, and then apply toMinScale. Writes parse XBigNum.toString() into a
 * BigDecimal.
 */
package com.weldenor.common.entity

import com.weldenor.trading.common.bignum.XBigNum
import io.ebean.config.ScalarTypeConverter
import jakarta.persistence.Converter
import java.math.BigDecimal

@Converter
class XBigNumScalarTypeConverter: ScalarTypeConverter<XBigNum, BigDecimal> {
    override fun getNullValue(): XBigNum? {
        return null
    }

    override fun wrapValue(scalarType: BigDecimal): XBigNum =
        XBigNum(scalarType.toPlainString()).toMinScale()

    override fun unwrapValue(beanType: XBigNum): BigDecimal =
        BigDecimal(beanType.toString())

}
