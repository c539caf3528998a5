/*
 * Exposes a nullable LocalDate on an entity as a delegated property, stored in the generic value
 * row matching context and key.
 */
package com.weldenor.trading.lot.business.entity.generic

import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB
import kotlinx.datetime.LocalDate

class GenericLocalDateProperty<E>(
    getContainer: E.() -> GenericContainerDB?,
    createContainer: E.() -> GenericContainerDB,
    context: String,
    key: String
) : GenericProperty<E, LocalDate>(getContainer, createContainer, context, key) {

    override fun readValue(valueDB: GenericValueDB): LocalDate? = valueDB.getLocalDate()
    /**
     * Receives only non-null dates; GenericProperty deletes the row on a null write.
     */
    override fun writeValue(valueDB: GenericValueDB, value: LocalDate?) {
        valueDB.setLocalDate(value)
    }
}
