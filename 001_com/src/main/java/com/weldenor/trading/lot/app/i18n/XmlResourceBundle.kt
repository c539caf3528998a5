/*
 * Exposes Properties parsed from XML as a ResourceBundle. handleGetObject returns null for unknown
 * keys, so ResourceBundle goes on to the parent bundle, and getKeys merges own and parent keys
 * into one set without duplicates.
 */
package com.weldenor.trading.lot.app.i18n

import java.util.Collections
import java.util.Enumeration
import java.util.Properties
import java.util.ResourceBundle

/**
 * Adapter: wraps a [Properties] loaded from XML into a [ResourceBundle].
 */
internal class XmlResourceBundle(private val properties: Properties) : ResourceBundle() {

    override fun handleGetObject(key: String): Any? = properties.getProperty(key)

    override fun getKeys(): Enumeration<String> =
        Collections.enumeration(properties.stringPropertyNames() + (parent?.keySet() ?: emptySet()))
}
