/*
 * Exercises the staks XML reader: each builder call such as single, list, attribute or tagText
 * declares what to read and hands back a getter, and the lambda returned from the enclosing block
 * builds the result from those getters after the element has been read. parse nests such readers
 * for a FlexStatementResponse in strict or lenient mode.
 */
package com.weldenor.trading.lot.common.stax

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.datetime.LocalDateTime

class StaksTest {
    /**
     * codes is never null here, since parse turns a missing Code list into an empty one.
     */
    private data class Response(val timestamp: String, val status: String, val url: String?, val codes: List<Int>)

    private fun parse(xml: String, strict: Boolean): Response = staks(xml.byteInputStream(), strict) {
        val doc = startDocument {
            val response = single("FlexStatementResponse") {
                val timestamp = attribute("timestamp")
                val status = tagText("Status")
                val url = tagText("Url").optional()
                // The inner lambda captures the value getter, so list yields one Int per Code
                // element.
                val codes = list("Code") {
                    val value = attribute("value").toInt()
                    return@list { value() }
                }.optional()
                // The getters are called only inside this returned lambda, once the element has
                // been read.
                return@single { Response(timestamp(), status(), url(), codes() ?: emptyList()) }
            }
            return@startDocument { response() }
        }
        return@staks { doc() }
    }

    @Test
    fun `reads attributes, texts, optional tags and repeated elements`() {
        val r = parse(
            """<?xml version="1.0"?><FlexStatementResponse timestamp="12 December, 2026 01:02 PM EST">
              <Status>Success</Status><Code value="1"/><Code value="2"/></FlexStatementResponse>""",
            strict = true
        )
        assertEquals("Success", r.status)
        assertEquals("12 December, 2026 01:02 PM EST", r.timestamp)
        // There is no Url tag in the input, so optional turns the missing text into null.
        assertNull(r.url)
        assertEquals(listOf(1, 2), r.codes)
    }

    @Test
    fun `strict mode refuses an unknown tag, lenient mode skips it`() {
        val xml = """<FlexStatementResponse timestamp="t"><Status>Warn</Status><Extra>x</Extra></FlexStatementResponse>"""
        // Extra has no reader declared; strict mode throws IllegalStateException, lenient mode
        // reads on past it.
        assertFailsWith<IllegalStateException> { parse(xml, strict = true) }
        assertEquals("Warn", parse(xml, strict = false).status)
    }

    @Test
    fun `toLocalDateTimeOrNull reads the pattern it is given, an empty attribute as null`() {
        val read = { xml: String ->
            staks(xml.byteInputStream(), true) {
                val doc = startDocument {
                    val at = single("R") {
                        // The pattern reads day.month.year hour:minute, as in 31.01.2024 12:30.
                        val at = attribute("at").toLocalDateTimeOrNull("dd.MM.yyyy HH:mm")
                        return@single { listOf(at()) }
                    }
                    return@startDocument { at() }
                }
                return@staks { doc() }
            }
        }
        assertEquals(listOf(LocalDateTime(2024, 1, 31, 12, 30)), read("""<R at="31.01.2024 12:30"/>"""))
        // An empty attribute gives null, not a parse error.
        assertEquals(listOf(null), read("""<R at=""/>"""))
    }
}
