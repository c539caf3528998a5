/*
 * Decodes a JSON object using only the keys its serializer's descriptor names, and returns the
 * remaining entries beside the value.
 */
@file:JvmName("DecodedWithUnknownKt")

package com.weldenor.trading.earningswhispers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

fun <T> decodeWithUnknown(
    json: Json,
    deserializer: KSerializer<T>,
    element: JsonElement
): DecodedWithUnknown<T> {
    // Fails if the element is not a JSON object.
    val obj = element.jsonObject
    val knownKeys = (0 until deserializer.descriptor.elementsCount)
        .map { deserializer.descriptor.getElementName(it) }
        .toSet()

    // For example, with descriptor fields ticker and date, an input key extra goes to unknown.
    val (known, unknown) = obj.entries.partition { it.key in knownKeys }

    val filtered = JsonObject(known.associate { it.key to it.value })
    val value = json.decodeFromJsonElement(deserializer, filtered)
    return DecodedWithUnknown(value, unknown.associate { it.key to it.value })
}
