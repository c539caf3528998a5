package com.weldenor.trading.lot.app

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.multiple
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.option
import com.weldenor.trading.lot.business.config.LaunchParameters
import com.weldenor.trading.lot.splashscreen.SplashScreen
import java.nio.file.Path
import javafx.application.Application

/**
 * Command line arguments for the application.
 *
 * These are parsed using Clikt. Parsing is triggered via [main],
 * which is called from the `main` entry point in Main.kt.
 */
class AppArgs : CliktCommand() {
    /** Path to the cached update4j configuration file passed by the launcher (optional). */
    val configFile by option(
        "--config-file",
        help = "Cached update4j configuration this instance was launched with"
    ).convert { Path.of(it) }

    /** Application home directory. Falls back to `<user.home>/.laboftrades` when omitted (optional). */
    val appHome by option(
        "--app-home",
        help = "Application home directory (default: <user.home>/.laboftrades)"
    ).convert { Path.of(it) }

    /** Update channel this instance follows (optional). */
    val channel by option("--channel", help = "Update channel (stable/latest/dev)")

    /** Platform key (`<os>-<arch>`) this instance runs on (optional). */
    val platform by option("--platform", help = "Platform key (<os>-<arch>)")

    // A newer preloader may pass options this version doesn't know.
    //   Treat them as arguments and ignore them so this version still launches.
    override val treatUnknownOptionsAsArgs = true

    /**
     * Collects the unknown options as plain arguments so parsing does not fail. The values are
     * never read.
     */
    val ignoredArguments by argument(help = "Ignored (unknown options passed by a newer preloader)")
        .multiple()

    /**
     * Installs the parsed [LaunchParameters], points the JavaFX preloader at the
     * [SplashScreen] and starts the JavaFX runtime via [Application.launch] with the [App] class. Blocks for the
     * lifetime of the application.
     */
    override fun run() {
        // Parameters must be installed before launch, because init and start run inside
        // Application.launch and may read them.
        LaunchParameters.install(LaunchParameters.from(configFile, appHome, channel, platform))
        // The property must be set before Application.launch, which reads it to pick the preloader
        // that receives the progress notifications from App.
        System.setProperty("javafx.preloader", SplashScreen::class.java.name)
        Application.launch(App::class.java)
    }
}
