/*
 * Helpers for building set and unset KOptional values.
 */
@file:JvmName("UpdateExecutionCmdKt")

package com.weldenor.trading.lot.business.cmd.execution

import com.weldenor.common.kotlin.KOptional

fun <T> T.optional(): KOptional<T> = KOptional.Value(this)

/**
 * The single Unset object is cast to every T.
 */
@Suppress("UNCHECKED_CAST")
fun <T> optionalUnset(): KOptional<T> = KOptional.Unset as KOptional<T>
