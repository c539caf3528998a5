/*
 * Supplies application defaults: a version string read from a properties resource bundled on the
 * classpath, and a directory layout under the user's home folder in which every path is derived
 * from homeDir.
 */
package com.weldenor.trading.lot.app.config

import com.weldenor.trading.common.now
import java.nio.file.Path
import java.util.Properties

@Suppress("unused")
object DefaultConfiguration : Properties() {
    init {
        load(DefaultConfiguration::class.java.getResourceAsStream("/com/weldenor/trading/lot/app/config/DefaultConfiguration.properties"))
    }

    val version: String
        get() = getProperty("version")

    val licenseAgreementVersion = 1

    val homeDir: Path
        get() = Path.of(System.getProperty("user.home")).resolve(".laboftrades")
    val cacheDir: Path
        get() = homeDir.resolve("cache")
    val backup: Path
        get() = this.homeDir.resolve("backup")
    val databaseDir: Path
        get() = this.homeDir.resolve("data")
    val logDir: Path
        get() = this.homeDir.resolve("log")
    /**
     * The timestamp is taken on each read, so every access yields a new file name.
     */
    val twsDebuFile: Path
        get() = logDir.resolve("twsdebug-${now().toEpochMilliseconds()}.log")
}
