/*
 * Lets Ebean store kotlinx.datetime LocalDate properties by converting them to and from
 * java.time.LocalDate, both ways, on every read and write.
 */
package com.weldenor.trading.lot.business.entity.util

import io.ebean.config.ScalarTypeConverter
import jakarta.persistence.Converter
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toKotlinLocalDate

@Converter
class LocalDateScalarTypeConverter : ScalarTypeConverter<LocalDate, java.time.LocalDate> {

    override fun wrapValue(scalarType: java.time.LocalDate): LocalDate = scalarType.toKotlinLocalDate()

    override fun unwrapValue(beanType: LocalDate): java.time.LocalDate = beanType.toJavaLocalDate()

    /**
     * A null column value stays null on the bean.
     */
    override fun getNullValue(): LocalDate? = null
}
