/*
 * Shortcuts for building KOptional; any receiver, even null, becomes a Value.
 */
@file:JvmName("KOptionalKt")

package com.weldenor.trading.lot.common.optional

fun <T> T.optional(): KOptional<T> = KOptional.Value(this)

fun <T> optionalUnset(): KOptional<T> = KOptional.Unset
