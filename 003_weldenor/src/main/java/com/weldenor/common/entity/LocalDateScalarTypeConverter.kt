/*
 * Maps kotlinx.datetime LocalDate fields onto java.time.LocalDate for Ebean. wrapValue runs on
 * values read from the database and unwrapValue on values written, while NULL stays null.
 */
package com.weldenor.common.entity

import io.ebean.config.ScalarTypeConverter
import jakarta.persistence.Converter
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toKotlinLocalDate

@Converter
class LocalDateScalarTypeConverter : ScalarTypeConverter<LocalDate, java.time.LocalDate> {
    override fun getNullValue(): LocalDate? {
        return null
    }

    override fun wrapValue(scalarType: java.time.LocalDate): LocalDate =
        scalarType.toKotlinLocalDate()

    override fun unwrapValue(beanType: LocalDate): java.time.LocalDate =
        beanType.toJavaLocalDate()

}
