/*
 * Stores Uuid fields as text: writes use toString, which gives the 36-character form that matches
 * UuidTypeMapping's VARCHAR(36), and reads parse it back.
 */
package com.weldenor.common.entity

import io.ebean.config.ScalarTypeConverter
import jakarta.persistence.Converter
import kotlin.uuid.Uuid

@Converter
class UuidConverter: ScalarTypeConverter<Uuid, String> {
    override fun getNullValue(): Uuid? {
        return null
    }

    override fun wrapValue(strUuid: String): Uuid =
        Uuid.parse(strUuid)

    override fun unwrapValue(uuid: Uuid): String =
        uuid.toString()

}
