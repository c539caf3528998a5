/*
 * Lets Ebean store kotlin.time.Instant fields as java.time.Instant values, converting on each read
 * and write; because getNullValue returns null, a SQL NULL becomes a null field.
 */
package com.weldenor.common.entity

import io.ebean.config.ScalarTypeConverter
import jakarta.persistence.Converter
import kotlin.time.Instant
import kotlin.time.toJavaInstant
import kotlin.time.toKotlinInstant

@Converter
class InstantScalarTypeConverter: ScalarTypeConverter<Instant, java.time.Instant> {
    override fun getNullValue(): Instant? {
        return null
    }

    override fun wrapValue(scalarType: java.time.Instant): Instant =
        scalarType.toKotlinInstant()

    override fun unwrapValue(beanType: Instant): java.time.Instant =
        beanType.toJavaInstant()

}
