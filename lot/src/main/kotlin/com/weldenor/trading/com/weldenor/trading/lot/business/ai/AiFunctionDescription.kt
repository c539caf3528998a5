package com.weldenor.trading.com.weldenor.trading.lot.business.ai

/**
 * Describes one property of an AI function's request class; AiFunction.createProperties reads it
 * through reflection and sends the text as that property's "description" in the tool schema.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class AiFunctionDescription(val text: String)
