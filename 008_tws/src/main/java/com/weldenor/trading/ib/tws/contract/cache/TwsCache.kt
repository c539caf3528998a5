/*
 * Bridges nullable values and Loaded results in both directions.
 */
package com.weldenor.trading.ib.tws.contract.cache

import com.weldenor.trading.common.cache.Loaded

fun <V : Any> Loaded<out V>.valueOrNull(): V? = (this as? Loaded.Value)?.value

/**
 * The reason lambda runs only when the value is null.
 */
fun <V : Any> (V?).orAbsent(reason: () -> String): Loaded<V> = this?.let { Loaded.Value(it) } ?: Loaded.Absent(reason())
