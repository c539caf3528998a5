/*
 * Holds a decoded value plus the JSON entries its serializer doesn't declare.
 */
package com.weldenor.trading.earningswhispers

import kotlinx.serialization.json.JsonElement

data class DecodedWithUnknown<T>(val value: T, val unknown: Map<String, JsonElement>)
