package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.CurrentAttrHandler
import com.weldenor.trading.lot.common.stax.CustomTypeHandler
import com.weldenor.trading.lot.common.stax.EmptyAsNullHandler
import com.weldenor.trading.lot.common.stax.Handler
import com.weldenor.trading.lot.common.stax.IntHandler
import com.weldenor.trading.lot.common.stax.IntOrNullHandler
import com.weldenor.trading.lot.common.stax.LocalDateHandler
import com.weldenor.trading.lot.common.stax.LocalDateOrNullHandler
import com.weldenor.trading.lot.common.stax.XBigNumHandler
import com.weldenor.trading.lot.common.stax.XBigNumOrNullHandler
import com.weldenor.trading.lot.common.stax.attribute

/*
 * The activity parser's def functions call the decorators of CompoundHandler in the form
 * `optional(attribute("x"))` (the decorated handler as argument); these forward to the
 * CompoundHandler member extensions `attribute("x").optional()`, which replace the child by its decorator.
 * The optional value is handed back as a plain value factory, as some def functions declare it.
 */

internal fun <Z> CompoundHandler<*>.optional(child: Handler<Z>): () -> Z? {
    // The decorator is created now, while the def function runs, so it is registered before
    // parsing. Only reading its value waits for the returned factory.
    val handler = child.optional()
    return { handler() }
}

/**
 * These forwarders only change the call form. Registration and replacement of the child happen in
 * the member extension they call.
 */
internal fun CompoundHandler<*>.toInt(child: Handler<String>): IntHandler = child.toInt()

internal fun CompoundHandler<*>.toIntOrNull(child: Handler<String>): IntOrNullHandler = child.toIntOrNull()

internal fun CompoundHandler<*>.toLocalDate(child: Handler<String>): LocalDateHandler = child.toLocalDate()

internal fun CompoundHandler<*>.toLocalDateOrNull(child: Handler<String>): LocalDateOrNullHandler = child.toLocalDateOrNull()

internal fun CompoundHandler<*>.toXBigNum(child: Handler<String>): XBigNumHandler = child.toXBigNum()

internal fun CompoundHandler<*>.toXBigNumOrNull(child: Handler<String>): XBigNumOrNullHandler = child.toXBigNumOrNull()

internal fun CompoundHandler<*>.emptyAsNull(child: Handler<String>): EmptyAsNullHandler = child.emptyAsNull()

/**
 * convert is applied to the attribute's text by the CustomTypeHandler; this function only passes
 * it on.
 */
internal fun <T> CompoundHandler<*>.custom(child: Handler<String>, convert: (String) -> T): CustomTypeHandler<T> =
    child.custom(convert)

/** `val (x) = attribute("x")` takes the attribute's value factory, to be called after the element was read. */
internal operator fun <T> Handler<T>.component1(): () -> T = { this() }

/** `attribute(compound, "x")` is `compound.attribute("x")`. */
internal fun attribute(compound: CompoundHandler<*>, attributeName: String): CurrentAttrHandler =
    compound.attribute(attributeName)
