/*
 * Tests processLotInput, which turns a field's text into a converted value and error lists using a
 * converter, validators and a required flag. Messages are checked in English: the global I18n
 * locale is set before each test and restored after it.
 */
package com.weldenor.trading.lot.app.javafx.component

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.converter.DecimalLotConverter
import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ProcessLotInputTest {
    /**
     * Holds the locale in effect before each test, so restore can put it back.
     */
    private var locale: Locale = Locale.getDefault()

    @BeforeTest
    fun english() {
        locale = I18n.locale
        I18n.locale = Locale.ENGLISH
    }

    @AfterTest
    fun restore() {
        I18n.locale = locale
    }

    private val decimal = DecimalLotConverter()

    @Test
    fun `a decimal comma is read as a point`() {
        val state = processLotInput("1,5", decimal, emptyList(), required = true)
        // "1,5" converts to 1.5, and the state has no errors.
        assertEquals(XBigNum("1.5"), state.convertedValue)
        assertEquals(emptyList(), state.errors)
    }

    @Test
    fun `mixed separators are refused with the component message`() {
        val state = processLotInput("1.000,5", decimal, emptyList(), required = false)
        assertNull(state.convertedValue)
        // With both separators present, the value is null and the converter's message lands in
        // fieldErrors.
        assertEquals(listOf("Use either . or , as decimal separator, not both"), state.fieldErrors)
    }

    @Test
    fun `blank input is an error only when required`() {
        // A single space counts as blank. With required it gives "Required"; otherwise there is no
        // error.
        assertEquals(listOf("Required"), processLotInput(" ", decimal, emptyList(), required = true).fieldErrors)
        assertEquals(emptyList(), processLotInput("", decimal, emptyList(), required = false).fieldErrors)
    }

    @Test
    fun `a validator error drops the value unless keepValueOnError`() {
        val positive = LotValidator<Int> { if (it > 0) null else "must be positive" }
        // The INT converter accepts -3, then the validator rejects it and the value is dropped to
        // null.
        val dropped = processLotInput("-3", LotConverter.INT, listOf(positive), required = true)
        assertNull(dropped.convertedValue)
        assertEquals(listOf("must be positive"), dropped.fieldErrors)
        val kept = processLotInput("-3", LotConverter.INT, listOf(positive), required = true, keepValueOnError = true)
        // With keepValueOnError, the rejected -3 stays as the converted value.
        assertEquals(-3, kept.convertedValue)
    }

    @Test
    fun `a non-integer is refused by the INT converter`() {
        // 2.5 is refused at conversion, with no validator involved.
        assertEquals(listOf("Not a whole number"), processLotInput("2.5", LotConverter.INT, emptyList(), required = true).fieldErrors)
    }
}
