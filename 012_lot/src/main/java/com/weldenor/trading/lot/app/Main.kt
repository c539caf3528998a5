/*
 * Sets JavaFX system properties, routes java.util.logging into SLF4J, then parses the arguments
 * with AppArgs, which launches the app.
 */
package com.weldenor.trading.lot.app

import com.github.ajalt.clikt.core.main
import org.slf4j.bridge.SLF4JBridgeHandler

fun main(args: Array<String>) {
    System.setProperty("javafx.enablePreview", "true")
    System.setProperty("glass.accessible.force", "false")
    // Java.util.logging to slf4j
    SLF4JBridgeHandler.removeHandlersForRootLogger()
    SLF4JBridgeHandler.install()

    // Blocks until the JavaFX application ends, since AppArgs.run calls Application.launch.
    AppArgs().main(args)
}
