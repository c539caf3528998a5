/*
 * Tells the migration type registry to declare Uuid columns as VARCHAR(36), whatever the
 * Datatype's length or precision.
 */
package com.weldenor.common.entity

import com.weldenor.common.dbmigration.dialect.TypeMapping
import com.weldenor.common.dbmigration.meta.Datatype
import kotlin.reflect.KClass
import kotlin.uuid.Uuid

class UuidTypeMapping : TypeMapping {
    override val supportedClass: KClass<*> = Uuid::class

    override fun mapToSql(datatype: Datatype): String =
        "VARCHAR(36)"

}
