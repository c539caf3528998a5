/*
 * Converts kotlinx.datetime LocalTime fields to and from java.time.LocalTime, which Ebean binds
 * directly; reads go through wrapValue, writes through unwrapValue, and NULL maps to null.
 */
package com.weldenor.common.entity

import io.ebean.config.ScalarTypeConverter
import jakarta.persistence.Converter
import kotlinx.datetime.LocalTime
import kotlinx.datetime.toJavaLocalTime
import kotlinx.datetime.toKotlinLocalTime

@Converter
class LocalTimeScalarTypeConverter : ScalarTypeConverter<LocalTime, java.time.LocalTime> {
    override fun getNullValue(): LocalTime? {
        return null
    }

    override fun wrapValue(scalarType: java.time.LocalTime): LocalTime =
        scalarType.toKotlinLocalTime()

    override fun unwrapValue(beanType: LocalTime): java.time.LocalTime =
        beanType.toJavaLocalTime()

}
