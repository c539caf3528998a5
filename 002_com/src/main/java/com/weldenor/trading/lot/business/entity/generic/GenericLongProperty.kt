/*
 * Same delegation for a nullable Long, held in the long field of the generic value row for this
 * context and key.
 */
package com.weldenor.trading.lot.business.entity.generic

import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB

class GenericLongProperty<E>(
    getContainer: E.() -> GenericContainerDB?,
    createContainer: E.() -> GenericContainerDB,
    context: String,
    key: String
) : GenericProperty<E, Long>(getContainer, createContainer, context, key) {

    override fun readValue(valueDB: GenericValueDB): Long? = valueDB.getLongValue()
    /**
     * Never reached with null; clearing the property removes the row.
     */
    override fun writeValue(valueDB: GenericValueDB, value: Long?) {
        valueDB.setLongValue(value)
    }
}
