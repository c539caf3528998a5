/*
 * Keeps the callable AI functions in a map keyed by their name. Registering a second function with
 * the same name replaces the first. register and unregister return the resolver, so calls can be
 * chained. resolvers returns a copy of the current values as a list.
 */
package com.weldenor.trading.com.weldenor.trading.lot.business.ai

import com.weldenor.trading.com.weldenor.trading.lot.business.ai.fct.PositionsFct
import com.weldenor.trading.com.weldenor.trading.lot.business.ai.fct.PriceFct
import com.weldenor.trading.com.weldenor.trading.lot.business.ai.fct.PriceWithGreekFct

class AiFunctionResolver {
    private val _resolvers = mutableMapOf<String, AiFunction<*, *>>()
    val resolvers: List<AiFunction<*, *>>
        get() = _resolvers.values.toList()

    fun register(function: AiFunction<*, *>): AiFunctionResolver {
        _resolvers[function.name] = function
        return this
    }

    fun unregister(name: String): AiFunctionResolver {
        _resolvers.remove(name)
        return this
    }

    fun resolve(name: String): AiFunction<*, *>? {
        return _resolvers[name]
    }

    companion object {
        /**
         * Builds a resolver with the price, price-with-Greek and positions functions, all sharing
         * one context.
         */
        fun defaultResolvers(context: AiContext): AiFunctionResolver = AiFunctionResolver()
            .register(PriceFct(context))
            .register(PriceWithGreekFct(context))
            .register(PositionsFct(context))
    }
}
