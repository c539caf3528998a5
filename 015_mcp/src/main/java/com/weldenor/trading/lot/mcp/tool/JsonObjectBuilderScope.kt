/*
 * Writes compact JSON Schema property definitions into the wrapped JsonObjectBuilder, as one
 * nested object per call keyed by the property name. Every method writes "type" and "description"
 * first. Optional constraints are added only when they are non-null, so a bound that is left out
 * produces no key at all. The caller owns the builder, and repeated calls add sibling properties
 * to it.
 */
package com.weldenor.trading.lot.mcp.tool

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Schreibt kompakte JSON-Schema-Felder in einen [kotlinx.serialization.json.JsonObjectBuilder]. */
class JsonObjectBuilderScope(private val builder: JsonObjectBuilder) {

    fun string(name: String, description: String, enum: List<String>? = null) {
        builder.putJsonObject(name) {
            put("type", "string")
            put("description", description)
            // Enum values become a JSON array of string primitives. A null list omits the key
            // entirely, while an empty list would still write an empty array.
            if (enum != null) put("enum", JsonArray(enum.map { JsonPrimitive(it) }))
        }
    }

    fun boolean(name: String, description: String) {
        builder.putJsonObject(name) {
            put("type", "boolean")
            put("description", description)
        }
    }

    fun integer(name: String, description: String, minimum: Int? = null, maximum: Int? = null) {
        builder.putJsonObject(name) {
            put("type", "integer")
            put("description", description)
            // Minimum and maximum are written independently. For example, minimum = 1 with no
            // maximum writes only "minimum": 1.
            if (minimum != null) put("minimum", minimum)
            if (maximum != null) put("maximum", maximum)
        }
    }

    /** Liste von Strings. */
    fun stringArray(name: String, description: String, maxItems: Int? = null) {
        builder.putJsonObject(name) {
            put("type", "array")
            put("description", description)
            putJsonObject("items") { put("type", "string") }
            // minItems is always 1, so every array schema built here rejects an empty list. Only
            // the upper bound can be configured.
            put("minItems", 1)
            if (maxItems != null) put("maxItems", maxItems)
        }
    }
}
