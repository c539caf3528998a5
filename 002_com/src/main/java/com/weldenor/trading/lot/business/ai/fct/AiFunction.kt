/*
 * Describes a tool that the model can call. Each subclass supplies a name, a description, a
 * request class, parsing and the typed execution. The base class derives a JSON schema for the
 * request by reflecting over that class's properties. A call takes the model's raw argument string
 * through deserialize, then the typed execute, then serialize, and execute(String) turns any
 * exception into a text result.
 */
package com.weldenor.trading.lot.business.ai.fct

import com.openai.core.JsonValue
import com.openai.models.responses.FunctionTool
import com.weldenor.trading.lot.business.ai.AiContext
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties

abstract class AiFunction<Request, Response>(
    val context: AiContext
) {
    /**
     * The generated parameter schema comes from this class, and it is read again every time
     * parameters is accessed.
     */
    abstract val requestClass: KClass<Request>

    abstract fun deserialize(input: String): Request

    abstract val name: String

    abstract val description: String

    abstract suspend fun execute(request: Request): Response

    /**
     * The default uses toString, so a null response becomes the text null.
     */
    open fun serialize(response: Response): String {
        return "$response"
    }

    /**
     * The schema is rebuilt on each read. For a Unit request it is type object with an empty
     * properties map and an empty required list.
     */
    open val parameters: FunctionTool.Parameters
        get() = FunctionTool.Parameters.builder()
            .putAllAdditionalProperties(
                createProperties(
                    requestClass,
                    null
                )
            )
            .build()

    fun createProperties(
        clazz: KClass<*>,
        description: String?
    ) : MutableMap<String, JsonValue> {
        val newRequestProperties = mutableMapOf<String, JsonValue>()

        // Only these primitive classes map to scalar JSON types. Every other class is treated as
        // an object and expanded recursively through its properties.
        newRequestProperties["type"] = JsonValue.from(
            when (clazz) {
                String::class -> "string"
                Int::class,
                Long::class -> "integer"

                Double::class,
                Float::class -> "number"

                Boolean::class -> "boolean"

                else -> "object"
            }
        )
        if (description != null) {
            newRequestProperties["description"] = JsonValue.from(description)
        }
        // Only object types get nested properties, so scalars stay a plain type entry with an
        // optional description.
        if (newRequestProperties["type"] == JsonValue.from("object")) {
            newRequestProperties["properties"] = JsonValue.from(
                clazz.memberProperties.associate { prop ->
                    val aiFunc = prop.annotations.firstOrNull { it is AiFunctionDescription } as AiFunctionDescription?
                    val desc = aiFunc?.text
                    // A property's description comes from its AiFunctionDescription annotation, if
                    // it has one. Without the annotation, the property gets no description entry.
                    prop.name to createProperties(prop.returnType.classifier as KClass<*>, desc)
                }
            )
            // Every property is listed as required and extra keys are forbidden, which OpenAI
            // strict function schemas expect.
            newRequestProperties["required"] = JsonValue.from(clazz.memberProperties.map { it.name })
            newRequestProperties["additionalProperties"] = JsonValue.from(false)

        }
        return newRequestProperties
    }

    suspend fun execute(input: String): String {
        @Suppress("UNCHECKED_CAST")
        try {
            val request = deserialize(input)
            val response = execute(request)
            return serialize(response)
        } catch (e: Exception) {
            return "Fehler bei der Ausführung der Funktion: ${e.message}"
        }
    }
}
