/*
 * Specialises GenericProperty for Int values by mapping readValue and writeValue onto the int
 * accessors of a GenericValueDB. The container functions, context and key are handed unchanged to
 * the base class.
 */
package com.weldenor.trading.lot.business.entity.generic

import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB

class GenericIntProperty<E>(
    getContainer: (E) -> GenericContainerDB?,
    createContainer: (E) -> GenericContainerDB,
    context: String,
    key: String,
) : GenericProperty<E, Int>(
    getContainer,
    createContainer,
    context,
    key,
) {
    override fun readValue(valueDB: GenericValueDB): Int? {
        return valueDB.getIntValue()
    }

    override fun writeValue(valueDB: GenericValueDB, value: Int?) {
        valueDB.setIntValue(value)
    }
}
