package com.weldenor.trading.ib.tws.api.request

/**
 * Marks a request whose fields (listed in its KDoc as `def name: Type = default`) are read and written by a
 * generated base class in `generated.com.xorrus.trading.ib.tws.api.request`.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class GenerateFields
