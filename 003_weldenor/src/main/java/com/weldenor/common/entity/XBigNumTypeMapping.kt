/*
 * Gives the schema migration the SQL type for XBigNum columns. It yields NUMERIC(length,precision)
 * when both are set, so length 20 and precision 8 give NUMERIC(20,8); otherwise it yields plain
 * NUMERIC.
 */
package com.weldenor.common.entity

import com.weldenor.common.dbmigration.dialect.TypeMapping
import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.trading.common.bignum.XBigNum
import kotlin.reflect.KClass

class XBigNumTypeMapping : TypeMapping {
    override val supportedClass: KClass<*> = XBigNum::class

    override fun mapToSql(datatype: Datatype): String =
        if (datatype.length != null && datatype.precision != null)
            "NUMERIC(${datatype.length},${datatype.precision})"
        else
            "NUMERIC"

}
