/*
 * Tests I18n lookups on a probe bundle. It checks resolution of an XML bundle by searching upward
 * from the anchor class's package, fallback to the root file and formatting with MessageFormat.
 * Missing keys and bundles are marked as !bundle:key!, and a binding re-reads its text when the
 * locale changes.
 */
package com.weldenor.trading.lot.app.i18n.probe

import com.weldenor.trading.lot.app.i18n.I18n
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals

/** The bundle u1probe lies one package above this anchor, as XML properties (root = German, _en). */
class I18nTest {
    private val anchor = I18nTest::class.java

    @Test
    fun `finds the XML bundle upward from the anchor package and falls back to the root file`() {
        assertEquals("Hello {0}", I18n.string(anchor, "u1probe", "greeting", Locale.ENGLISH))
        assertEquals("Hallo {0}", I18n.string(anchor, "u1probe", "greeting", Locale.GERMAN))
        // onlyRoot exists only in the root file, so the English lookup falls back to its German
        // text.
        assertEquals("Wurzel", I18n.string(anchor, "u1probe", "onlyRoot", Locale.ENGLISH))
    }

    @Test
    fun `formats with MessageFormat and marks missing keys and bundles`() {
        assertEquals("Hello Ann", I18n.format(anchor, "u1probe", "greeting", Locale.ENGLISH, "Ann"))
        assertEquals("!u1probe:nope!", I18n.string(anchor, "u1probe", "nope", Locale.ENGLISH))
        assertEquals("!absent:key!", I18n.string(anchor, "absent", "key", Locale.ENGLISH))
    }

    @Test
    fun `the reactive binding follows the locale`() {
        val before = I18n.locale
        try {
            I18n.locale = Locale.GERMAN
            val binding = I18n[anchor, "u1probe", "greeting"]
            // The same binding object returns the new language after the locale switch, without
            // being rebuilt.
            assertEquals("Hallo {0}", binding.get())
            I18n.locale = Locale.ENGLISH
            assertEquals("Hello {0}", binding.get())
        } finally {
            I18n.locale = before
        }
    }
}
