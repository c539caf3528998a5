/*
 * Converts the four InnerMessage variants to and from UTF-8 JSON bytes. Decoding picks the variant
 * by top-level keys in a fixed order, so an object with both "sys" and "cmd" becomes Sys.
 */
package com.weldenor.trading.lot.relay.command

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

object CommandCodec {
    /**
     * Unknown keys are skipped on decode, default values are always written, and null-valued
     * properties are omitted.
     */
    val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    fun encode(msg: InnerMessage): ByteArray = when (msg) {
        is InnerMessage.Request -> json.encodeToString(CommandRequest.serializer(), msg.request)
        is InnerMessage.Response -> json.encodeToString(CommandResponse.serializer(), msg.response)
        is InnerMessage.Event -> json.encodeToString(PushEvent.serializer(), msg.event)
        is InnerMessage.Sys -> json.encodeToString(SysMessage.serializer(), msg.sys)
    }.encodeToByteArray()

    // 按顶层键判断消息类型；无法识别或解析失败时返回 null
    fun decodeOrNull(bytes: ByteArray): InnerMessage? = try {
        // A JSON array or primitive makes jsonObject throw, and the catch turns that into null.
        val obj = json.parseToJsonElement(bytes.decodeToString()).jsonObject
        when {
            obj.containsKey("sys") -> InnerMessage.Sys(json.decodeFromJsonElement(SysMessage.serializer(), obj))
            obj.containsKey("cmd") -> InnerMessage.Request(json.decodeFromJsonElement(CommandRequest.serializer(), obj))
            obj.containsKey("ev") -> InnerMessage.Event(json.decodeFromJsonElement(PushEvent.serializer(), obj))
            obj.containsKey("id") && obj.containsKey("ok") -> InnerMessage.Response(json.decodeFromJsonElement(CommandResponse.serializer(), obj))
            else -> null
        }
    } catch (_: Exception) { null }
}
