package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.meta.Datatype
import kotlin.reflect.KClass

/**
 * The type mappings a dialect consults before its own built-in mapping; a later registration for
 * the same class replaces the earlier one.
 */
class TypeRegistry {

    /**
     * Keyed by the exact class; a mapping for a supertype does not match its subclasses.
     */
    private val mappings = mutableMapOf<KClass<*>, TypeMapping>()

    fun register(typeMapping: TypeMapping) {
        mappings[typeMapping.supportedClass] = typeMapping
    }

    fun find(clazz: KClass<*>): TypeMapping? = mappings[clazz]

    /**
     * The SQL type for the datatype, or null when no mapping is registered for its class.
     */
    fun mapToSql(datatype: Datatype): String? = find(datatype.clazz)?.mapToSql(datatype)
}
