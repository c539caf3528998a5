/*
 * Base for functions without arguments: the request is Unit, which gives an empty object schema,
 * and any input text is ignored.
 */
package com.weldenor.trading.lot.business.ai.fct

import com.weldenor.trading.lot.business.ai.AiContext
import kotlin.reflect.KClass

abstract class AiFunctionWithoutInput<Response>(context: AiContext) : AiFunction<Unit, Response>(context) {
    override val requestClass: KClass<Unit>
        get() = Unit::class

    override fun deserialize(input: String) = Unit
}
