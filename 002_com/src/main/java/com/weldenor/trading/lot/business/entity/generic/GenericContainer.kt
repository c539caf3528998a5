/*
 * Extension functions read and write one typed value in a GenericContainerDB, where each entry is
 * found by its context and key pair. The reified type T chooses which GenericValueDB column is
 * used. Boolean, XBigNum, Int, Long and String are handled; any other type reads as null, and on
 * write only creates the entry.
 */
package com.weldenor.trading.lot.business.entity.generic

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB

import kotlin.reflect.typeOf

inline fun <reified T> GenericContainerDB.getValue(context: String, key: String): T? {
    // Only the classifier is compared, so a nullable T such as Int? still matches Int::class.
    return when (typeOf<T>().classifier) {
        Boolean::class -> {
            // If several entries share the pair, the first in list order is used, and a missing
            // entry gives null.
            values.firstOrNull {
                it.context == context && it.key == key
            }?.booleanValue
        }
        XBigNum::class -> {
            values.firstOrNull {
                it.context == context && it.key == key
            }?.decimalValue
        }
        Int::class -> {
            values.firstOrNull {
                it.context == context && it.key == key
            }?.intValue
        }
        Long::class -> {
            values.firstOrNull {
                it.context == context && it.key == key
            }?.longValue
        }
        String::class -> {
            values.firstOrNull {
                it.context == context && it.key == key
            }?.stringValue
        }
        else -> null
    } as T?
}

// Creates the container and the value entry when they do not exist yet
inline fun <reified T> GenericContainerDB?.setValue(context: String, assignContext: (GenericContainerDB) -> Unit, key: String, value: T) {
    // A null receiver gets a new container set up by assignContext. The function returns Unit, so
    // that hook is the only way the new container gets linked anywhere.
    val valueDB = (this ?: GenericContainerDB().apply(assignContext)).let { container ->
        container.values.firstOrNull {
            it.context == context && it.key == key
        } ?: GenericValueDB().apply {
            // Both sides of the relation are set, so the new entry shows in values at once and a
            // later lookup in the same container finds it.
            this.container = container
            container.values.add(this)
            this.context = context
            this.key = key
        }
    }

    when (typeOf<T>().classifier) {
        Boolean::class -> valueDB.booleanValue = value as Boolean?
        XBigNum::class -> valueDB.decimalValue = value as XBigNum?
        Int::class -> valueDB.intValue = value as Int?
        Long::class -> valueDB.longValue = value as Long?
        String::class -> valueDB.stringValue = value as String?
    }
}
