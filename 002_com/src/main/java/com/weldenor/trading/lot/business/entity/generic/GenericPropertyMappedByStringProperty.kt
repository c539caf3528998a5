/*
 * Stores any type T in a generic value row's string field via caller-supplied serialize and
 * deserialize functions.
 */
package com.weldenor.trading.lot.business.entity.generic

import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB

class GenericPropertyMappedByStringProperty<E, T>(
    getContainer: E.() -> GenericContainerDB?,
    createContainer: E.() -> GenericContainerDB,
    context: String,
    key: String,
    val serialize: T.() -> String,
    val deserialize: String.() -> T
) : GenericProperty<E, T>(getContainer, createContainer, context, key) {

    /**
     * With serialize = { toString() } and deserialize = { toInt() }, the value 42 is stored as
     * "42" and read back as 42.
     */
    override fun readValue(valueDB: GenericValueDB): T? = valueDB.getStringValue()?.deserialize()

    override fun writeValue(valueDB: GenericValueDB, value: T?) {
        valueDB.setStringValue(value?.serialize())
    }
}
