/*
 * Adapts GenericProperty to XBigNum values by routing reads and writes to the decimal accessors of
 * a GenericValueDB. Container lookup, container creation and the context and key pair pass
 * unchanged to the base class.
 */
package com.weldenor.trading.lot.business.entity.generic

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB

class GenericBigNumProperty<E>(
    getContainer: (E) -> GenericContainerDB?,
    createContainer: (E) -> GenericContainerDB,
    context: String,
    key: String,
) : GenericProperty<E, XBigNum>(
    getContainer,
    createContainer,
    context,
    key,
) {
    override fun readValue(valueDB: GenericValueDB): XBigNum? {
        return valueDB.getDecimalValue()
    }

    override fun writeValue(valueDB: GenericValueDB, value: XBigNum?) {
        valueDB.setDecimalValue(value)
    }
}
