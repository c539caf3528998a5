/*
 * Specialises GenericProperty for Boolean values, reading and writing the boolean accessors of the
 * matched GenericValueDB. The container functions, context and key go straight to the base class,
 * which decides when each override runs.
 */
package com.weldenor.trading.lot.business.entity.generic

import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB

class GenericBooleanProperty<E>(
    getContainer: (E) -> GenericContainerDB?,
    createContainer: (E) -> GenericContainerDB,
    context: String,
    key: String,
) : GenericProperty<E, Boolean>(
    getContainer,
    createContainer,
    context,
    key,
) {
    override fun readValue(valueDB: GenericValueDB): Boolean? {
        return valueDB.getBooleanValue()
    }

    override fun writeValue(valueDB: GenericValueDB, value: Boolean?) {
        valueDB.setBooleanValue(value)
    }
}
