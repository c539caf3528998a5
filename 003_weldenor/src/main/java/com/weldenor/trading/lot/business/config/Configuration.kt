/*
 * Stores typed configuration values as key/context entries under one container row, found by a
 * fixed UUID, and reads them back. The public property lastFlexDownload maps onto the private
 * getValue and setValue under its own key. Both helpers use the reified type T to pick the
 * matching typed getter or setter on each entry. Writes run inside a lock on this object, save the
 * container and then its entries, and treat a null value as removal.
 */
package com.weldenor.trading.lot.business.config

import com.weldenor.common.entity.findOneOrNull
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB
import com.weldenor.trading.lot.business.entity.query.QGenericContainerDB
import io.ebean.DB
import io.ebean.ProfileLocation
import io.ebean.bean.EnhancedTransactional
import kotlin.reflect.typeOf
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate

/**
 * Key/value configuration persisted in a single global generic container.
 */
object Configuration: EnhancedTransactional {
    /**
     * Entry key under which lastFlexDownload is stored in the global context.
     */
    private const val LAST_FLEX_DOWNLOAD = "LAST_FLEX_DOWNLOAD"
    /**
     * Every lookup filters on this fixed UUID, so all entries share one container.
     */
    private val GLOBAL_CONTAINER_UUID: Uuid = Uuid.parse("00000000-0000-4000-8000-676c6f62616c")
    private const val CONTEXT_GLOBAL = "GLOBAL"
    private var profileLocation: ProfileLocation = ProfileLocation.create()

    /**
     * Last flex download [LocalDate]
     */
    var lastFlexDownload: LocalDate?
        get() = getValue(LAST_FLEX_DOWNLOAD)
        set(value) = setValue(LAST_FLEX_DOWNLOAD, value)

    /**
     * Find GenericContainerDB with GLOBAL_CONTAINER_UUID UUID
     * @return GenericContainerDB or null if none exists
     */
    private fun findContainer() = QGenericContainerDB()
        .setProfileLocation(profileLocation)
        .uuid.eq(GLOBAL_CONTAINER_UUID)
        .findOneOrNull()

    /**
     * Find or create GenericContainerDB with GLOBAL_CONTAINER_UUID UUID
     * @return GenericContainerDB
     */
    private fun findOrCreateContainer() =
        findContainer() ?: GenericContainerDB().apply {
            // The new container holds only its UUID here and is not saved yet; setValue saves it
            // when it writes a value.
            uuid = GLOBAL_CONTAINER_UUID
        }

    /**
     * Read value from container
     * @param key The key
     * @param context The context
     */
    private inline fun <reified T> getValue(key: String, context: String = CONTEXT_GLOBAL): T? {
        // With no container, nothing has been stored yet, so every key reads as null.
        val container = findContainer() ?: return null
        // The classifier of T picks the typed getter, for example LocalDate leads to getLocalDate.
        // A type outside these six returns null, as does a key with no matching entry in this
        // context.
        return when (typeOf<T?>().classifier) {
            Boolean::class -> container.values.firstOrNull { it.context == context && it.key == key }?.getBooleanValue()
            XBigNum::class -> container.values.firstOrNull { it.context == context && it.key == key }?.getDecimalValue()
            Int::class -> container.values.firstOrNull { it.context == context && it.key == key }?.getIntValue()
            Long::class -> container.values.firstOrNull { it.context == context && it.key == key }?.getLongValue()
            String::class -> container.values.firstOrNull { it.context == context && it.key == key }?.getStringValue()
            LocalDate::class -> container.values.firstOrNull { it.context == context && it.key == key }?.getLocalDate()
            else -> null
        } as T?
    }

    /**
     * Write value into container; a null value removes the stored entry
     * @param key The key
     * @param value The value of type T
     * @param context The optional context
     */
    private inline fun <reified T> setValue(key: String, value: T?, context: String = CONTEXT_GLOBAL) {
        // Locking on the object makes writes from this process run one at a time, so two first
        // writes cannot each build a container. Reads take no lock.
        synchronized(this) {
            val container = findOrCreateContainer()
            if (value != null) {
                // An existing entry with the same context and key is reused; otherwise a new one
                // is linked to the container in both directions.
                val genericValueBean = container.values.firstOrNull { it.context == context && it.key == key }
                    ?: GenericValueDB().apply {
                        this.container = container
                        container.values.add(this)
                        this.context = context
                        this.key = key
                    }
                // Any type not listed here sets no value on the entry, which is still saved below.
                when (typeOf<T>().classifier) {
                    Boolean::class -> genericValueBean.setBooleanValue(value as Boolean?)
                    XBigNum::class -> genericValueBean.setDecimalValue(value as XBigNum?)
                    Int::class -> genericValueBean.setIntValue(value as Int?)
                    Long::class -> genericValueBean.setLongValue(value as Long?)
                    String::class -> genericValueBean.setStringValue(value as String?)
                    LocalDate::class -> genericValueBean.setLocalDate(value as LocalDate?)
                }
                // The container is saved first, then every one of its entries, including those
                // this call did not change.
                DB.save(container)
                container.values.forEach { DB.save(it) }
            } else {
                // A missing entry makes removal do nothing, and a container created by
                // findOrCreateContainer on this path is never saved.
                val genericValue = container.values.firstOrNull { it.context == context && it.key == key }
                if (genericValue != null) {
                    DB.delete(genericValue)
                    container.values.remove(genericValue)
                }
            }
        }
    }
}
