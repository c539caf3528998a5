/*
 * Specialises GenericProperty for kotlin.time.Instant, storing and loading through the instant
 * accessors of the GenericValueDB. The getContainer and createContainer functions and the context
 * and key pair are forwarded unchanged to the base class.
 */
package com.weldenor.trading.lot.business.entity.generic

import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB

import kotlin.time.Instant

class GenericInstantProperty<E>(
    getContainer: (E) -> GenericContainerDB?,
    createContainer: (E) -> GenericContainerDB,
    context: String,
    key: String,
) : GenericProperty<E, Instant>(
    getContainer,
    createContainer,
    context,
    key,
) {
    override fun readValue(valueDB: GenericValueDB): Instant? {
        return valueDB.getInstantValue()
    }

    override fun writeValue(valueDB: GenericValueDB, value: Instant?) {
        valueDB.setInstantValue(value)
    }
}
