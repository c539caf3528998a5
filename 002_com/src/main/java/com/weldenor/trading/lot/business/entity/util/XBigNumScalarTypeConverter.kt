/*
 * Stores XBigNum bean properties as text: writes save the toString form, and reads rebuild the
 * value with the String constructor.
 */
package com.weldenor.trading.lot.business.entity.util

import com.weldenor.trading.common.bignum.XBigNum
import io.ebean.config.ScalarTypeConverter
import jakarta.persistence.Converter

@Converter
class XBigNumScalarTypeConverter : ScalarTypeConverter<XBigNum, String> {

    override fun wrapValue(scalarType: String): XBigNum = XBigNum(scalarType)

    /**
     * Reading back works only if this text is accepted by that constructor.
     */
    override fun unwrapValue(beanType: XBigNum): String = beanType.toString()

    override fun getNullValue(): XBigNum? = null
}
