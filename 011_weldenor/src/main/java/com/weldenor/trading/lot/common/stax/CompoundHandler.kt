/*
 * Base for handlers built from child handlers: subclasses supply the XML reader and register
 * children in a shared set. The extension functions wrap a registered child in a converting or
 * optional decorator and swap it into the set, so only the outermost wrapper stays registered.
 */
package com.weldenor.trading.lot.common.stax

import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.toLocalDateTime
import java.util.HashSet
import javax.xml.stream.XMLEventReader
import kotlinx.datetime.LocalDateTime

abstract class CompoundHandler<T> : Handler<T> {

    abstract val reader: XMLEventReader

    /**
     * Membership uses the handlers' equals and hashCode, which is how decorate finds the wrapped
     * child to remove.
     */
    val children = HashSet<Handler<*>>()

    fun <R : Handler<*>> registerChild(child: R): R {
        children.add(child)
        return child
    }

    /** Replaces the wrapped child in [children] with its decorator. */
    fun <DECORATOR : ContainerHandler<*, *>> decorate(child: DECORATOR): DECORATOR {
        // Without this removal both the child and its decorator would stay registered.
        children.remove(child.child)
        children.add(child)
        return child
    }

    fun <Z> Handler<Z>.optional(): OptionalHandler<Z> =
        decorate(OptionalHandler(this))

    fun Handler<String>.toInt(): IntHandler = decorate(IntHandler(this))

    fun Handler<String>.toIntOrNull(): IntOrNullHandler = decorate(IntOrNullHandler(this))

    fun Handler<String>.toLocalDate(): LocalDateHandler = decorate(LocalDateHandler(this))

    fun Handler<String>.toLocalDateOrNull(): LocalDateOrNullHandler =
        decorate(LocalDateOrNullHandler(this))

    fun Handler<String>.toLocalDateTime(): LocalDateTimeHandler =
        decorate(LocalDateTimeHandler(this))

    fun Handler<LocalDateTime>.toInstantWithFlexDefaultTimeZone(): InstantWithFlexDefaultTimeZoneHandler =
        decorate(InstantWithFlexDefaultTimeZoneHandler(this))

    /**
     * Parses with [pattern] only; an empty text gives null.
     */
    fun Handler<String>.toLocalDateTimeOrNull(pattern: String): CustomTypeHandler<LocalDateTime?> =
        custom { if (it.isNotEmpty()) it.toLocalDateTime(pattern) else null }

    fun Handler<String>.toXBigNum(): XBigNumHandler = decorate(XBigNumHandler(this))

    fun Handler<String>.toXBigNumOrNull(): XBigNumOrNullHandler =
        decorate(XBigNumOrNullHandler(this))

    fun Handler<String>.emptyAsNull(): EmptyAsNullHandler = decorate(EmptyAsNullHandler(this))

    /**
     * Maps attribute text "" to null, "C" to CALL and "P" to PUT. Any other text makes error throw
     * IllegalStateException, but only when value is read.
     */
    fun CurrentAttrHandler.toRight(): CustomTypeHandler<Right?> = custom {
        when (it) {
            "" -> null
            "C" -> Right.CALL
            "P" -> Right.PUT
            else -> error("not supported $it")
        }
    }

    /**
     * toRight and toLocalDateTimeOrNull both go through this.
     */
    fun <T> Handler<String>.custom(convert: (String) -> T): CustomTypeHandler<T> =
        decorate(CustomTypeHandler(this, convert))
}
