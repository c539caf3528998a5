/*
 * Adds each function registered in the resolver as a strict FunctionTool to the request builder.
 * The tool uses the function's name, description and generated parameters, and the same builder is
 * returned for chaining.
 */
@file:JvmName("AiFunctionResolverKt")

package com.weldenor.trading.com.weldenor.trading.lot.business.ai

import com.openai.models.responses.FunctionTool
import com.openai.models.responses.ResponseCreateParams

fun ResponseCreateParams.Builder.addTools(resolver: AiFunctionResolver): ResponseCreateParams.Builder {
    for (aif in resolver.resolvers) {
        addTool(
            FunctionTool.builder()
                .name(aif.name)
                .description(aif.description)
                .parameters(aif.getParameters())
                .strict(true)
                .build()
        )
    }
    return this;
}
