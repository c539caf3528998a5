/*
 * Delegates a nullable String property of entity E to the string field of the generic value row
 * matching context and key.
 */
package com.weldenor.trading.lot.business.entity.generic

import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB

class GenericStringProperty<E>(
    getContainer: E.() -> GenericContainerDB?,
    createContainer: E.() -> GenericContainerDB,
    context: String,
    key: String
) : GenericProperty<E, String>(getContainer, createContainer, context, key) {

    override fun readValue(valueDB: GenericValueDB): String? = valueDB.getStringValue()
    /**
     * An empty string still creates or keeps a row; only null removes it.
     */
    override fun writeValue(valueDB: GenericValueDB, value: String?) {
        valueDB.setStringValue(value)
    }
}
