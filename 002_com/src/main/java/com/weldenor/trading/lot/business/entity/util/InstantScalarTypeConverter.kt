/*
 * Lets Ebean store kotlin.time.Instant bean properties by converting them to and from
 * java.time.Instant on every read and write.
 */
package com.weldenor.trading.lot.business.entity.util

import io.ebean.config.ScalarTypeConverter
import jakarta.persistence.Converter
import kotlin.time.Instant
import kotlin.time.toJavaInstant
import kotlin.time.toKotlinInstant

@Converter
class InstantScalarTypeConverter : ScalarTypeConverter<Instant, java.time.Instant> {

    override fun wrapValue(scalarType: java.time.Instant): Instant = scalarType.toKotlinInstant()

    override fun unwrapValue(beanType: Instant): java.time.Instant = beanType.toJavaInstant()

    /**
     * A null column value stays null on the bean.
     */
    override fun getNullValue(): Instant? = null
}
