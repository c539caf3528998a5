package com.weldenor.trading.lot.business.config

import java.nio.file.Path

/**
 * App-Start-Parameter, die einmalig beim Start festgelegt werden.
 *
 * Einfrier-Semantik: Es gibt kein teilweises oder nachträgliches Patchen.
 * [install] friert das vollständig fertige Objekt ein; nachfolgende
 * [current]-Zugriffe liefern immer dieselbe Instanz.
 */
data class LaunchParameters(
    val configFile: Path? = null,
    val appHome: Path = defaultAppHome(),
    val channel: String? = null,
    val platform: String? = null,
) {
    companion object {
        /**
         * Volatile lets the unsynchronized read in current see an instance fully published by
         * another thread.
         */
        @Volatile
        private var frozen: LaunchParameters? = null

        private const val LOGBACK_APP_HOME_PROPERTY = "lot.appHome"

        /**
         * Das einmalig installierte Objekt. Fällt auf [LaunchParameters]`()`
         * (alle Defaults) zurück und friert diese ein, wenn [install] vorher nie
         * aufgerufen wurde.
         */
        val current: LaunchParameters
            get() = frozen ?: synchronized(this) {
                // This second check under the lock is needed because another thread may freeze a
                // value between the first read and entering the monitor; otherwise that value
                // could be overwritten.
                frozen ?: LaunchParameters().also { frozen = it }
            }

        /**
         * Baut ein vollständiges [LaunchParameters] aus den rohen, nullable
         * Argumenten auf. `null`-Felder fallen auf die Defaults zurück.
         */
        fun from(
            configFile: Path?,
            appHome: Path?,
            channel: String?,
            platform: String?,
        ): LaunchParameters {
            // Unset fields take the same values as a plain LaunchParameters() call.
            val defaults = LaunchParameters()
            return LaunchParameters(
                configFile = configFile ?: defaults.configFile,
                appHome = appHome ?: defaults.appHome,
                channel = channel ?: defaults.channel,
                platform = platform ?: defaults.platform,
            )
        }

        /**
         * Friert [parameters] in den globalen Slot ein.
         *
         * Wirft, wenn bereits ein Wert eingefroren ist; muss also vor dem ersten
         * Zugriff auf [current] aufgerufen werden.
         *
         * Setzt außerdem [parameters.appHome] als Systemeigenschaft für Logback.
         */
        fun install(parameters: LaunchParameters) {
            synchronized(this) {
                // Reading current first freezes the defaults, so a later install fails here
                // instead of replacing what callers already saw.
                check(frozen == null) {
                    "LaunchParameters sind bereits eingefroren (install muss vor dem ersten Zugriff auf " +
                        "current laufen)"
                }
                frozen = parameters
                // This is set under the same lock so the property always matches the frozen
                // appHome, and made absolute so it does not depend on the working directory.
                System.setProperty(LOGBACK_APP_HOME_PROPERTY, parameters.appHome.toAbsolutePath().toString())
            }
        }

        private fun defaultAppHome(): Path =
            Path.of(System.getProperty("user.home"))
                .resolve(".laboftrades")
    }
}
