/*
 * Exposes the application version and commit date, both read from an XML properties resource on
 * the classpath.
 */
package com.weldenor.trading.lot.business.config

import java.util.Properties

object AppConst {
    /**
     * Lazy loads the file once, on the first read of either getter, and both getters then query
     * this one Properties instance.
     */
    private val properties: Properties by lazy {
        val properties = Properties()
        properties.loadFromXML(this::class.java.getResourceAsStream("/com/xorrrus/tm/VersionConfiguration.xml"))
        properties
    }

    val version: String
        get() = properties.getProperty("configuration.version")

    val commitDate: String
        get() = properties.getProperty("configuration.commitDate")
}
