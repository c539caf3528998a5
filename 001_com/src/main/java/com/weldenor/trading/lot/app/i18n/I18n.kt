/*
 * Resolves translated strings from XML property bundles, found by walking up from a marker class's
 * package, and returns them as plain strings, MessageFormat results or JavaFX StringBindings that
 * recompute when the shared localeProperty changes. Every read goes through lookup, which calls
 * bundle, which calls resolveBaseName. The base name is cached per package and file, and the
 * loaded bundle is cached weakly per base name and locale. Missing bundles or keys never throw to
 * callers: they log a warning and yield a "!file:key!" marker, and a pattern that MessageFormat
 * rejects comes back unformatted.
 */
package com.weldenor.trading.lot.app.i18n

import java.lang.ref.WeakReference
import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap

import javafx.beans.binding.StringBinding
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.StringProperty

import mu.KotlinLogging

object I18n {

    private val logger = KotlinLogging.logger {}

    /** Reactive current locale. JavaFX bindings observe this property. */
    val localeProperty: ObjectProperty<Locale> = SimpleObjectProperty(Locale.getDefault())

    /**
     * Setting this invalidates every binding made by get or getFormat, and each one recomputes in
     * the new locale when it is next read.
     */
    var locale: Locale
        get() = localeProperty.get()
        set(value) = localeProperty.set(value)

    /**
     * Returns a reactive [StringBinding] for resource bundle `file` (e.g. "locale" or "enums")
     * and `key`, using [anchor]'s package as root for bundle discovery.
     * Updates immediately when [locale] changes.
     */
    operator fun get(anchor: Class<*>, file: String, key: String): StringBinding =
        I18nStringBinding(anchor, file, key)

    /** Static (non-reactive) lookup using current global locale. */
    fun string(anchor: Class<*>, file: String, key: String): String =
        lookup(anchor, file, key, locale)

    /** Static (non-reactive) lookup with specific [locale]. */
    fun string(anchor: Class<*>, file: String, key: String, locale: Locale): String =
        lookup(anchor, file, key, locale)

    /**
     * Formats the pattern at `file:key` with [args] via [java.text.MessageFormat]
     * in the specified [locale]
     */
    fun format(
        anchor: Class<*>,
        file: String,
        key: String,
        locale: Locale,
        vararg args: Any?
    ): String = formatPattern(lookup(anchor, file, key, locale), locale, args)

    /**
     * Formats the pattern at `file:key` with [args] via [java.text.MessageFormat]
     * in the current locale
     */
    fun format(
        anchor: Class<*>,
        file: String,
        key: String,
        vararg args: Any?
    ): String = formatPattern(lookup(anchor, file, key, locale), locale, args)

    /**
     * Reactive form of format: only a change of localeProperty triggers a recompute, and it reuses
     * the args given here.
     */
    fun getFormat(anchor: Class<*>, file: String, key: String, vararg args: Any?): StringBinding =
        I18nFormatBinding(anchor, file, key, args)

    /** Lookups anchored at the package of the marker class [T] (e.g. `I18n.get<TaskBundle>(file, key)`). */
    inline fun <reified T> get(file: String, key: String): StringBinding = get(T::class.java, file, key)

    inline fun <reified T> string(file: String, key: String): String = string(T::class.java, file, key)

    inline fun <reified T> format(file: String, key: String, vararg args: Any): String =
        format(T::class.java, file, key, *args)

    /**
     * This control turns off ResourceBundle's own caching, so the two maps below are what keep XML
     * files from being read again on every lookup.
     */
    private val control = XmlPropertiesControl()
    /**
     * The key is "package|file" with no locale, so the first successful search fixes the base name
     * for every locale. Failed searches are not stored and run again on each call.
     */
    private val resolvedBaseNames = ConcurrentHashMap<String, String>()
    /**
     * The values are weak references, so once a bundle is garbage-collected its entry reads as
     * absent and bundle loads it again.
     */
    private val bundles = ConcurrentHashMap<String, WeakReference<ResourceBundle>>()

    /**
     * For "{0} Stück" with args [3] this gives "3 Stück". An unbalanced pattern such as "{0 Stück"
     * makes MessageFormat throw, and the raw pattern is shown instead.
     */
    private fun formatPattern(pattern: String, locale: Locale, args: Array<out Any?>): String {
        return try {
            MessageFormat(pattern, locale).format(args)
        } catch (e: IllegalArgumentException) {
            logger.warn { "Kaputtes MessageFormat-Pattern '$pattern': ${e.message}" }
            pattern
        }
    }

    /**
     * Catches a missing bundle as well as a missing key and returns, for example, "!enums:BUY!"
     * for file "enums" and key "BUY". That marker has no braces, so it passes formatPattern
     * unchanged.
     */
    internal fun lookup(anchor: Class<*>, file: String, key: String, locale: Locale): String = try {
        bundle(anchor, file, locale).getString(key)
    } catch (e: MissingResourceException) {
        logger.warn { "Fehlende Übersetzung: file=$file key=$key locale=$locale (ab ${anchor.packageName})" }
        "!$file:$key!"
    }

    /**
     * If two threads miss the cache at once, each may load the bundle, and the later put replaces
     * the earlier entry.
     */
    internal fun bundle(anchor: Class<*>, file: String, locale: Locale): ResourceBundle {
        val baseName = resolveBaseName(anchor, file, locale)
        val cacheKey = "$baseName|$locale"
        bundles[cacheKey]?.get()?.let { return it }
        val resolved = ResourceBundle.getBundle(
            baseName, locale,
            anchor.classLoader, control
        )
        bundles[cacheKey] = WeakReference(resolved)
        return resolved
    }

    /**
     * Resolves bundle base name for a named resource bundle by searching:
     * 1. anchor's own package
     * 2. parent packages upward
     * 3. root of classpath
     */
    private fun resolveBaseName(anchor: Class<*>, file: String, locale: Locale): String {
        val mapKey = "${anchor.packageName}|$file"
        resolvedBaseNames[mapKey]?.let { return it }

        // For package "com.a.b" and file "locale" the candidates are "com.a.b.locale",
        // "com.a.locale", "com.locale" and then "locale", and the first one that can be loaded
        // wins.
        var pkg = anchor.packageName
        while (true) {
            val candidate = if (pkg.isEmpty()) file else "$pkg.$file"
            try {
                ResourceBundle.getBundle(
                    candidate, locale,
                    anchor.classLoader, control
                )
                resolvedBaseNames[mapKey] = candidate
                return candidate
            } catch (e: MissingResourceException) {
                if (pkg.isEmpty()) break
                pkg = pkg.substringBeforeLast('.', "")
            }
        }
        throw MissingResourceException(
            "Kein Bundle '$file' ab Paket '${anchor.packageName}' aufwärts gefunden",
            anchor.name, file
        )
    }

    private class I18nStringBinding(
        private val anchor: Class<*>,
        private val file: String,
        private val key: String
    ) : StringBinding() {

        /**
         * Keeps a strong reference to the last loaded bundle, so its weak cache entry stays alive
         * as long as this binding does. It is null if loading failed, and in that case lookup
         * returns the marker.
         */
        private var bundle: ResourceBundle? = null

        init {
            bind(I18n.localeProperty)
        }

        override fun computeValue(): String {
            bundle = runCatching { I18n.bundle(anchor, file, I18n.locale) }.getOrNull()
            return I18n.lookup(anchor, file, key, I18n.locale)
        }
    }

    private class I18nFormatBinding(
        private val anchor: Class<*>,
        private val file: String,
        private val key: String,
        private val args: Array<out Any?>
    ) : StringBinding() {

        private var bundle: ResourceBundle? = null

        init {
            bind(I18n.localeProperty)
        }

        override fun computeValue(): String {
            bundle = runCatching { I18n.bundle(anchor, file, I18n.locale) }.getOrNull()
            val locale = I18n.localeProperty.value
            return I18n.formatPattern(I18n.lookup(anchor, file, key, locale), locale, args)
        }
    }
}

/**
 * While the property is bound, JavaFX rejects direct set calls on it until it is unbound.
 */
fun StringProperty.bindI18n(anchor: Class<*>, file: String, key: String) {
    bind(I18n.get(anchor, file, key))
}
