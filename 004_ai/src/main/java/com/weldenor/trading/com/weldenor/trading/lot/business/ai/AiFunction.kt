/*
 * Provides the base for functions a language model can call by name. A subclass supplies the
 * request class, name, description, deserialize and the typed execute. The string execute chains
 * deserialize, the typed execute and serialize, and returns any exception as a German error text
 * instead of throwing. getParameters builds the JSON schema from the request class through
 * createProperties.
 */
package com.weldenor.trading.com.weldenor.trading.lot.business.ai

import com.openai.core.JsonValue
import com.openai.models.responses.FunctionTool
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties

abstract class AiFunction<Request : Any, Response>(
    val context: AiContext
) {

    abstract val requestClass: KClass<Request>
    abstract val name: String
    abstract val description: String

    /**
     * Returns parameters (FunctionTool.Parameters).
     * Default: JSON schema built via reflection from the request class by createProperties.
     * Override if custom parameters needed.
     */
    open fun getParameters(): FunctionTool.Parameters {
        return FunctionTool.Parameters.builder().putAllAdditionalProperties(
            createProperties(requestClass, null)
        ).build()
    }

    /**
     * Maps String, Int or Long, Double or Float, and Boolean to JSON schema types, and treats
     * anything else as an object. Object properties are handled by recursing with each property's
     * AiFunctionDescription text. For a request class with val symbol: String, this yields type
     * object, properties {symbol: {type: string}}, required [symbol] and additionalProperties
     * false.
     */
    fun createProperties(clazz: KClass<*>, description: String?): Map<String, JsonValue> {
        val out = mutableMapOf<String, JsonValue>()
        out["type"] = JsonValue.from(
            when(clazz) {
                String::class ->  "string"
                Int::class,
                Long::class -> "integer"
                Double::class,
                Float::class -> "number"
                Boolean::class -> "boolean"
                else -> "object"
            }
        )
        if(description !== null) {
            out["description"] =JsonValue.from(description)
        }

        // Every property is listed as required and extra keys are forbidden, which is what strict
        // function tools expect.
        if(out["type"] == JsonValue.from("object")) {
            out["properties"] =
                JsonValue.from(clazz.memberProperties.associate { prop ->
                    val anno = prop.annotations.any { it is AiFunctionDescription }
                    val propDesc = if (anno) {
                        (prop.annotations.first { it is AiFunctionDescription } as AiFunctionDescription).text
                    } else {
                        null
                    }
                    prop.name to createProperties(prop.returnType.classifier as KClass<*>, propDesc)
                })
            out["required"] = JsonValue.from(clazz.memberProperties.map { it.name })
            out["additionalProperties"] = JsonValue.from(false)
        }
        return out
    }


    /**
     * A failure in any of the three steps becomes the return value, so the caller always gets a
     * string.
     */
    suspend fun execute(input: String): String {
        try {
            val request = deserialize(input)
            return serialize(execute(request))
        } catch (e: Exception) {
            return "Fehler bei der Ausführung der Funktion: ${e.message}"
        }
    }

    abstract suspend fun execute(request: Request): Response

    abstract fun deserialize(input: String): Request

    /**
     * serialize will convert the response to a string
     * default implementation uses toString but can be overwritten
     * @param response the response to serialize
     */
    open fun serialize(response: Response): String {
        return "$response"
    }
}
