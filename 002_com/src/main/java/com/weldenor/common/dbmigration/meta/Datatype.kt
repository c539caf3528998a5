/*
 * Describes a column type by its Kotlin class, with optional length, precision and sqlType that
 * stay null unless set.
 */
package com.weldenor.common.dbmigration.meta

import kotlin.reflect.KClass

class Datatype(
    val clazz: KClass<*>,
    var length: Int? = null,
    var precision: Int? = null
) {
    var sqlType: Int? = null
    override fun toString(): String {
        return "Datatyp(sqlType=$sqlType, clazz=${clazz.simpleName}, length=$length, precision=$precision)"
    }

}
