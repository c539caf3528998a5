/*
 * Provides the ResourceBundle.Control that I18n passes to getBundle. It accepts only XML property
 * files, with no fallback to the default locale and no platform caching.
 */
package com.weldenor.trading.lot.app.i18n

import java.util.Locale
import java.util.Properties
import java.util.ResourceBundle

/**
 * [ResourceBundle.Control] that loads `.xml`-properties files
 * (i.e. `baseName_locale.xml`) via [Properties.loadFromXML].
 */
internal class XmlPropertiesControl : ResourceBundle.Control() {

    override fun getFormats(baseName: String): List<String> = listOf("xml")

    /**
     * Returning null means there is no retry with the JVM default locale, though the candidate
     * chain still ends at the root file that has no locale suffix.
     */
    override fun getFallbackLocale(baseName: String, locale: Locale): Locale? = null

    override fun getTimeToLive(baseName: String, locale: Locale): Long = ResourceBundle.Control.TTL_DONT_CACHE

    override fun newBundle(
        baseName: String,
        locale: Locale,
        format: String,
        loader: ClassLoader,
        reload: Boolean
    ): ResourceBundle? {
        if (format != "xml") return null

        // For example, "com.a.locale" with Locale.GERMANY gives the resource
        // "com/a/locale_de_DE.xml".
        val bundleName = toBundleName(baseName, locale)
        val resourceName = toResourceName(bundleName, "xml")
        val stream = loader.getResourceAsStream(resourceName) ?: return null

        return stream.use {
            val props = Properties()
            props.loadFromXML(it)
            XmlResourceBundle(props)
        }
    }
}
