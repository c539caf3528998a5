package com.weldenor.trading.lot.app.view

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.view.FxTestSupport.onFx
import com.weldenor.trading.lot.business.config.Language
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Control
import javafx.scene.control.Labeled
import javafx.scene.control.ScrollPane
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Needs a display (the build runs under Xvfb). */
class MenuTextsTest {
    /** Every node below, including a scroll pane's content (not a child before the skin exists). */
    private fun Node.all(): Sequence<Node> = sequenceOf(this) +
        ((this as? Parent)?.childrenUnmodifiable?.asSequence()?.flatMap { it.all() } ?: emptySequence()) +
        ((this as? ScrollPane)?.content?.all() ?: emptySequence())

    @Test
    fun `the main window's menu shows its texts in each language, never a missing-key marker`() {
        // PreConfiguration, which the menu reads, must see the temporary app home, not the user's.
        TestDatabases.appHome
        // The locale is global state. It is restored in finally, so later tests don't run in the
        // last language tried.
        val before = I18n.locale
        try {
            for (language in Language.entries) {
                // The menu is built and read on the FX thread, in each language in turn.
                val texts = onFx {
                    I18n.locale = language.locale
                    val menu = MenuView()
                    try {
                        menu.all().flatMap { node ->
                            listOfNotNull((node as? Labeled)?.text, (node as? Control)?.tooltip?.text)
                        }.filter { it.isNotEmpty() }.toList()
                    } finally {
                        // Disposed even if reading fails, so no menu outlives its language pass.
                        menu.dispose()
                    }
                }
                // Any text with a '!' on each side of two non-blank parts joined by ':' fails, and
                // the message names the language.
                val markers = texts.filter { Regex("!\\S+:\\S+!").containsMatchIn(it) }
                assertEquals(emptyList(), markers, "$language")
                // the four section headers and their items, besides the tooltips
                assertTrue(texts.size >= 25, "$language: $texts")
            }
        } finally {
            I18n.locale = before
        }
    }
}
