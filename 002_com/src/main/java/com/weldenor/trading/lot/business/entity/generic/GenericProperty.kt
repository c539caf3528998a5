package com.weldenor.trading.lot.business.entity.generic

import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB
import io.ebean.DB
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Delegate storing one value in a container row matched by context and key; a missing container or
 * row reads as null.
 */
abstract class GenericProperty<E, T>(
    val getContainer: E.() -> GenericContainerDB?,
    val createContainer: E.() -> GenericContainerDB,
    val context: String,
    val key: String
) : ReadWriteProperty<E, T?> {

    protected abstract fun readValue(valueDB: GenericValueDB): T?
    protected abstract fun writeValue(valueDB: GenericValueDB, value: T?)

    override fun getValue(thisRef: E, property: KProperty<*>): T? {
        val container = thisRef.getContainer() ?: return null
        val valueDB = container.values?.firstOrNull { it.context == context && it.key == key } ?: return null
        return readValue(valueDB)
    }

    override fun setValue(thisRef: E, property: KProperty<*>, value: T?) {
        // Only writes create the container, so reads never add rows.
        val container = thisRef.getContainer() ?: thisRef.createContainer()
        val valueDB = container.values.firstOrNull { it.context == context && it.key == key }
        // A value row is created on the first non-null write and deleted once the value is set to null
        val createdOrExisted =
            if (value != null && valueDB == null) {
                GenericValueDB().apply {
                    this.container = container
                    container.values.add(this)
                    this.context = this@GenericProperty.context
                    this.key = this@GenericProperty.key
                }
            } else if (value == null && valueDB != null) {
                // The row is taken out of container.values before deleting, so a later read in the same
                // session does not find it.
                container.values.remove(valueDB)
                DB.delete(valueDB)
                null
            } else {
                valueDB
            }
        // Nothing is written after a delete, and a null write with no row is a no-op.
        if (createdOrExisted != null) {
            writeValue(createdOrExisted, value)
        }
    }
}
