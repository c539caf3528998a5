/*
 * Keeps a registry of AI functions keyed by name and exposes them as OpenAI function tools on a
 * response request. defaultResolvers builds a registry of the application's functions, all sharing
 * one context. addTools turns every registered function into a strict tool definition, and resolve
 * finds a function again by the name the model asks for. register and unregister return the
 * registry, so calls can be chained.
 */
package com.weldenor.trading.lot.business.ai.fct

import com.openai.models.responses.FunctionTool
import com.openai.models.responses.ResponseCreateParams
import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.fct.asset.underlying.ListUnderlyingExpirationsAiFunction
import com.weldenor.trading.lot.business.ai.fct.asset.underlying.ListUnderlyingTradingClassesAiFunction
import com.weldenor.trading.lot.business.ai.fct.context.GetContextAiFunction
import com.weldenor.trading.lot.business.ai.fct.execution.CreateExecutionAiFunction
import com.weldenor.trading.lot.business.ai.fct.execution.DeleteExecutionAiFunction
import com.weldenor.trading.lot.business.ai.fct.execution.ModifyExecutionAiFunction
import com.weldenor.trading.lot.business.ai.fct.part.DeletePartAiFunction
import com.weldenor.trading.lot.business.ai.fct.part.ListPartsAiFunction
import com.weldenor.trading.lot.business.ai.fct.step.CreateStepAiFunction
import com.weldenor.trading.lot.business.ai.fct.step.DeleteStepAiFunction
import com.weldenor.trading.lot.business.ai.fct.step.RenameStepAiFunction
import com.weldenor.trading.lot.business.ai.fct.strategy.CreateStrategyAiFunction
import com.weldenor.trading.lot.business.ai.fct.strategy.DeleteStrategyAiFunction
import com.weldenor.trading.lot.business.ai.fct.strategy.ListStrategiesAiFunction
import com.weldenor.trading.lot.business.ai.fct.strategy.RenameStrategyAiFunction
import com.weldenor.trading.lot.business.ai.fct.time.CurrentTimeAiFunction
import com.weldenor.trading.lot.business.ai.fct.trade.CreateTradeAiFunction
import com.weldenor.trading.lot.business.ai.fct.trade.DeleteTradeAiFunction
import com.weldenor.trading.lot.business.ai.fct.trade.ListTradesAiFunction
import unnamed.SetContextAiFunction

class AiFunctionResolver {
    companion object {
        /**
         * Each function receives the same context instance. If two functions report the same name,
         * the one registered later replaces the earlier one.
         */
        fun defaultResolvers(context: AiContext): AiFunctionResolver {
            return AiFunctionResolver()
                .register(ListUnderlyingExpirationsAiFunction(context))
                .register(ListUnderlyingTradingClassesAiFunction(context))
                .register(GetContextAiFunction(context))
                .register(SetContextAiFunction(context))
                .register(CreateExecutionAiFunction(context))
                .register(DeleteExecutionAiFunction(context = context))
                .register(ModifyExecutionAiFunction(context = context))
                .register(DeletePartAiFunction(context = context))
                .register(ListPartsAiFunction(context = context))
                .register(CreateStepAiFunction(context = context))
                .register(DeleteStepAiFunction(context = context))
                .register(RenameStepAiFunction(context = context))
                .register(CreateStrategyAiFunction(context = context))
                .register(DeleteStrategyAiFunction(context = context))
                .register(ListStrategiesAiFunction(context = context))
                .register(RenameStrategyAiFunction(context = context))
                .register(CurrentTimeAiFunction(context = context))
                .register(CreateTradeAiFunction(context = context))
                .register(DeleteTradeAiFunction(context = context))
                .register(ListTradesAiFunction(context = context))
        }
    }

    /**
     * mutableMapOf keeps insertion order, so tools are offered in registration order. A replaced
     * name keeps its original position in that order.
     */
    private val _resolvers: MutableMap<String, AiFunction<*, *>> = mutableMapOf()

    /**
     * Returns a copy, so later register or unregister calls don't change a list that was already
     * handed out.
     */
    fun getResolvers(): List<AiFunction<*, *>> {
        return this._resolvers.values.toList()
    }

    /**
     * The key is read from function.name once, at registration time.
     */
    fun register(function: AiFunction<*, *>): AiFunctionResolver {
        this._resolvers[function.name] = function
        return this
    }

    /**
     * Removing a name that is not registered does nothing.
     */
    fun unregister(name: String): AiFunctionResolver {
        this._resolvers.remove(name)
        return this
    }

    /**
     * Returns null when no function has this name, for example a name the model produced that was
     * never registered or was removed.
     */
    fun resolve(name: String): AiFunction<*, *>? {
        return this._resolvers[name]
    }
}

/**
 * Adds one FunctionTool for each registered function, building its schema from the parameters
 * getter at this moment. Strict mode binds the model's arguments to that schema, which is why
 * createProperties marks every field required and closes each object to extra keys.
 */
fun ResponseCreateParams.Builder.addTools(
    resolver: AiFunctionResolver
): ResponseCreateParams.Builder {
    resolver.getResolvers().forEach { aif ->
        this.addTool(
            FunctionTool.builder()
                .name(aif.name)
                .description(aif.description)
                .parameters(aif.parameters)
                .strict(true)
                .build()
        )
    }
    // Returns the same builder, so further configuration can follow.
    return this
}
