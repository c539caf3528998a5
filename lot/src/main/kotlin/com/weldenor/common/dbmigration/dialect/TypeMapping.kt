package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.meta.Datatype
import kotlin.reflect.KClass

/**
 * SQL type of one application class (e.g. Uuid, XBigNum) that the dialects do not know by
 * themselves; registered in a [TypeRegistry].
 */
interface TypeMapping {
    /**
     * Key in the registry; one mapping per class.
     */
    val supportedClass: KClass<*>

    /**
     * Gets the whole datatype, so the SQL type can depend on more than the class, such as a
     * length.
     */
    fun mapToSql(datatype: Datatype): String
}
