@file:JvmName("McpToolKt")

package com.weldenor.trading.lot.mcp.tool

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Baut ein JSON-Schema (draft 2020-12) für ein Tool mit objekt-typischer
 * Eingabe. `additionalProperties` ist fest `false`.
 *
 *   objectSchema(required = listOf("id")) {
 *       string("id", "Technischer Ident.")
 *       string("name", "Display-Name.")
 *   }
 */
internal fun objectSchema(
    required: List<String> = emptyList(),
    properties: JsonObjectBuilderScope.() -> Unit,
): JsonObject = buildJsonObject {
    put("\$schema", "https://json-schema.org/draft/2020-12/schema")
    put("type", "object")
    putJsonObject("properties") { JsonObjectBuilderScope(this).properties() }
    // The required key is omitted entirely when empty instead of being written as an empty array.
    if (required.isNotEmpty()) {
        put("required", JsonArray(required.map { JsonPrimitive(it) }))
    }
    // Clients must send only declared properties; a new parameter must also be added to the schema
    // builder.
    put("additionalProperties", false)
}

/** Fluent-Builder für die `properties`-Sektion eines [objectSchema]. */
internal class JsonObjectBuilderScope(private val target: JsonObjectBuilder) {

    fun string(
        name: String,
        description: String,
        enum: List<String>? = null,
    ) = property(name) {
        put("type", "string")
        put("description", description)
        // Enum only constrains clients that honour the schema; call must still validate the value
        // itself.
        if (enum != null) {
            put("enum", JsonArray(enum.map { JsonPrimitive(it) }))
        }
    }

    /** String-Parameter, der auch `null` sein darf. */
    fun nullableString(name: String, description: String) = property(name) {
        // A JSON type array lets the value be a string or null.
        put("type", JsonArray(listOf(JsonPrimitive("string"), JsonPrimitive("null"))))
        put("description", description)
    }

    fun boolean(name: String, description: String) = property(name) {
        put("type", "boolean")
        put("description", description)
    }

    fun integer(
        name: String,
        description: String,
        minimum: Int? = null,
        maximum: Int? = null,
    ) = property(name) {
        put("type", "integer")
        put("description", description)
        if (minimum != null) put("minimum", minimum)
        if (maximum != null) put("maximum", maximum)
    }

    fun stringArray(name: String, description: String, maxItems: Int? = null) = property(name) {
        put("type", "array")
        put("items", buildJsonObject { put("type", "string") })
        put("description", description)
        if (maxItems != null) put("maxItems", maxItems)
    }

    private fun property(name: String, build: JsonObjectBuilder.() -> Unit) {
        // Putting the same name twice overwrites the earlier property, so the last definition
        // wins.
        target.put(name, buildJsonObject(build))
    }
}

// ---- Tolerante Argument-Lesezugriffe --------------------------------------
//
// Die Lesezugriffe fangen Grenzfälle ab: Werte werden zur gewünschten Menge
// normalisiert bzw. begrenzt. In keinem Fall wird eine Ausnahme geworfen.

/** Optionaler String-Parameter. Leer oder nur Leerzeichen → `null`. Nicht-String → `null`. */
internal fun JsonObject.optionalString(name: String): String? =
    (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

/**
 * Optionale String-Liste, leere Einträge verworfen. Liefert `null`,
 * wenn der Parameter fehlt, kein Array ist oder gar keine gültigen Einträge enthält.
 */
internal fun JsonObject.optionalStringList(name: String): List<String>? {
    // A non-array value yields null, same as a missing one, so callers cannot tell the two apart.
    val array = this[name] as? JsonArray ?: return null
    return array.mapNotNull {
        (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.takeIf { c -> c.isNotBlank() }
    }.takeIf { it.isNotEmpty() }
}

/** Optionaler Boolean-Parameter. Fehlt er oder ist er nicht lesbar → [default]. */
internal fun JsonObject.optionalBoolean(name: String, default: Boolean): Boolean =
    (this[name] as? JsonPrimitive)?.content?.toBooleanStrictOrNull() ?: default

/**
 * Optionaler Ganzzahl-Parameter, geklammert auf [min]..[max]. Fehlt er oder
 * ist er nicht als Ganzzahl lesbar → [default]; Werte außerhalb des Bereichs werden
 * auf die nächstgelegene Grenze gekappt statt verworfen.
 */
internal fun JsonObject.optionalInt(name: String, default: Int, min: Int, max: Int): Int {
    // A quoted number such as "20" is accepted, since content drops quoting; 2.5 or values beyond
    // Int range fall back to default, which is then clamped too.
    val value = (this[name] as? JsonPrimitive)?.content?.toIntOrNull() ?: default
    return value.coerceIn(min, max)
}
