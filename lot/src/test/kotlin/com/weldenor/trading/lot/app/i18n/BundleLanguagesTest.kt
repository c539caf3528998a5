/*
 * Checks the XML message bundles on the class path. Each English base file needs a German sibling
 * with the same keys and the same {n} arguments, and I18n must return each file's own text for
 * every key. A second test builds the menu on the JavaFX thread under the German locale and looks
 * for German labels.
 */
package com.weldenor.trading.lot.app.i18n

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.lot.app.view.FxTestSupport.onFx
import com.weldenor.trading.lot.app.view.MenuView
import com.weldenor.trading.lot.app.view.ShellBundle
import com.weldenor.trading.lot.business.config.Language
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Labeled
import javafx.scene.control.ScrollPane
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Needs a display for the menu (the build runs under Xvfb). */
class BundleLanguagesTest {
    private fun load(path: Path) = Properties().apply { Files.newInputStream(path).use { loadFromXML(it) } }
    /**
     * Collects the argument openings of a message. For example, "{0} of {1,number}" gives {"{0",
     * "{1"}, so argument numbers are compared but format styles are not.
     */
    private fun Properties.args(key: String) = Regex("\\{(\\d+)").findAll(getProperty(key)).map { it.value }.toSet()

    @Test
    fun `every key of every bundle is found in English and in German, with the same arguments`() {
        // The class-path root that holds ShellBundle; bundles are searched below it.
        val classes = Path.of(ShellBundle::class.java.protectionDomain.codeSource.location.toURI())
        // A base bundle is an XML file whose name has no underscore and whose text mentions
        // properties.dtd. Locale files such as name_de.xml are excluded by their underscore.
        val bases = Files.walk(classes).use { paths ->
            paths.filter { it.fileName.toString().matches(Regex("[^_]+\\.xml")) && "properties.dtd" in Files.readString(it) }.toList()
        }
        // The lower bound makes the test fail if the walk finds fewer bundles than expected.
        assertTrue(bases.size >= 38, "$bases")
        val problems = bases.flatMap { base ->
            val file = base.fileName.toString().removeSuffix(".xml")
            val german = base.resolveSibling("${file}_de.xml")
            if (!Files.exists(german)) return@flatMap listOf("missing $german")
            // the bundle's package holds its anchor class, as the program's lookups anchor it
            val anchor = Files.list(base.parent).use { f -> f.map { it.fileName.toString() }.filter { it.matches(Regex("[^$]+\\.class")) }.findFirst().get() }
            // Loads the anchor class without initialising it (false), so no static setup runs just
            // for the lookup.
            val cls = Class.forName(classes.relativize(base.parent).joinToString(".") + "." + anchor.removeSuffix(".class"), false, javaClass.classLoader)
            val en = load(base)
            val de = load(german)
            // Reports keys that have no German entry. For each shared key it also reports any
            // difference between what I18n returns and the file's own values, or between the two
            // argument sets.
            listOfNotNull((en.stringPropertyNames() - de.stringPropertyNames()).takeIf { it.isNotEmpty() }?.let { "$file: no German for $it" }) +
                en.stringPropertyNames().filter { it in de.stringPropertyNames() }.mapNotNull { key ->
                    val found = I18n.string(cls, file, key, Language.ENGLISH.locale) to I18n.string(cls, file, key, Language.GERMAN.locale)
                    "$file:$key = $found".takeIf { found != en.getProperty(key) to de.getProperty(key) || en.args(key) != de.args(key) }
                }
        }
        // Comparing against "" puts every problem into the failure message.
        assertEquals("", problems.joinToString("\n"))
    }

    /**
     * Gathers the text of each Labeled node through the whole tree, and also walks a ScrollPane's
     * content.
     */
    private fun Node.texts(): List<String> = listOfNotNull((this as? Labeled)?.text) +
        ((this as? Parent)?.childrenUnmodifiable?.flatMap { it.texts() } ?: emptyList()) +
        ((this as? ScrollPane)?.content?.texts() ?: emptyList())

    @Test
    fun `the main window's menu switched to German shows German texts`() {
        // Touching appHome runs TestDatabases' init, which sets the temporary home before MenuView
        // reads any setting.
        TestDatabases.appHome
        val before = I18n.locale
        try {
            val texts = onFx {
                I18n.locale = Language.GERMAN.locale
                val menu = MenuView()
                // dispose runs in finally, so the menu is released even when reading its texts
                // fails.
                try { menu.texts() } finally { menu.dispose() }
            }
            assertTrue(texts.containsAll(listOf("Strategien", "Positionen", "Konten", "Werkzeuge")), "$texts")
        } finally {
            // The global locale is restored so later tests keep their language.
            I18n.locale = before
        }
    }
}
