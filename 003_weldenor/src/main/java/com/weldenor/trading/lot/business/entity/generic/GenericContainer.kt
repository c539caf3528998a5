/*
 * Extension functions store and read typed values in a GenericContainerDB, each entry being
 * identified by its context and key pair. Both dispatch on the reified type's classifier to the
 * matching typed accessor of GenericValueDB, and setValue creates the container and the entry when
 * they are absent.
 */
package com.weldenor.trading.lot.business.entity.generic

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB

import kotlin.reflect.typeOf

import kotlinx.datetime.LocalDate

// Returns null when no value is stored or when T is not a supported value type
inline fun <reified T> GenericContainerDB.getValue(context: String, key: String): T? {
    // The classifier ignores nullability, so getValue<String?> takes the String branch just like
    // getValue<String>.
    return when (typeOf<T>().classifier) {
        String::class -> values.firstOrNull { it.context == context && it.key == key }?.getStringValue()
        Long::class -> values.firstOrNull { it.context == context && it.key == key }?.getLongValue()
        Int::class -> values.firstOrNull { it.context == context && it.key == key }?.getIntValue()
        Boolean::class -> values.firstOrNull { it.context == context && it.key == key }?.getBooleanValue()
        LocalDate::class -> values.firstOrNull { it.context == context && it.key == key }?.getLocalDate()
        XBigNum::class -> values.firstOrNull { it.context == context && it.key == key }?.getDecimalValue()
        else -> null
    } as T?
}

// Creates the container and the value entry if they do not exist yet
inline fun <reified T> GenericContainerDB?.setValue(
    context: String,
    assignContext: (GenericContainerDB) -> Unit,
    key: String,
    value: T
) {
    // A newly created container is never returned, so assignContext is the only way it gets
    // attached to an owner.
    val container = this ?: GenericContainerDB().also(assignContext)
    // Only the first entry matching both context and key is read or updated.
    val genericValueDB = container.values.firstOrNull { it.context == context && it.key == key }
        ?: GenericValueDB().also {
            it.container = container
            container.values.add(it)
            it.context = context
            it.key = key
        }
    // For a type outside these six branches no setter runs, yet the container and entry created
    // above remain, holding no value.
    when (typeOf<T>().classifier) {
        // Casting to a nullable type lets a null value pass through to the setter.
        String::class -> genericValueDB.setStringValue(value as String?)
        Long::class -> genericValueDB.setLongValue(value as Long?)
        Int::class -> genericValueDB.setIntValue(value as Int?)
        Boolean::class -> genericValueDB.setBooleanValue(value as Boolean?)
        LocalDate::class -> genericValueDB.setLocalDate(value as LocalDate?)
        XBigNum::class -> genericValueDB.setDecimalValue(value as XBigNum?)
    }
}
