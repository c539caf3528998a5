/*
 * Opens a web address or a bundled classpath resource in the system default browser via
 * java.awt.Desktop. A resource is first copied to a temp file, and that file's URI is then opened.
 * Any failure is logged and shown to the user as a JavaFX warning dialog.
 */
package com.weldenor.trading.lot.common.tool

import java.awt.Desktop
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import javafx.scene.control.Alert
import mu.KLogger
import mu.KotlinLogging

private val logger: KLogger = KotlinLogging.logger {}

fun openURL(url: String) {
    try {
        // Both checks are needed, because browse throws UnsupportedOperationException where the
        // action is missing.
        if (Desktop.isDesktopSupported()
            && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
        ) {
            Desktop.getDesktop().browse(URI(url))
        } else {
            logger.warn { "Desktop.browse wird auf diesem System nicht unterstützt." }
            showBrowseError(url)
        }
    } catch (e: Exception) {
        // Catches URISyntaxException from a malformed url as well as IOException from browse.
        logger.warn(e) { "URL konnte nicht geöffnet werden: $url" }
        showBrowseError(url)
    }
}

fun openClasspathResource(resourcePath: String, fileSuffix: String = ".html") {
    try {
        // A path without a leading slash resolves relative to this file's package.
        val resource = object {}.javaClass.getResource(resourcePath)
            ?: error("Ressource nicht gefunden: $resourcePath")
        // The name starts with "lot-doc-" and ends with fileSuffix; the file is removed only when
        // the JVM exits normally.
        val tempFile = File.createTempFile("lot-doc-", fileSuffix).apply {
            deleteOnExit()
        }
        resource.openStream().use { input ->
            FileOutputStream(tempFile).use { output ->
                input.copyTo(output)
            }
        }
        // openURL handles its own failures and shows its own dialog, so errors from it never reach
        // the catch below.
        openURL(tempFile.toURI().toString())
    } catch (e: Exception) {
        logger.warn(e) { "Ressource konnte nicht geöffnet werden: $resourcePath" }
        showBrowseError(resourcePath)
    }
}

/**
 * showAndWait blocks until the user closes the dialog and must run on the JavaFX application
 * thread.
 */
private fun showBrowseError(url: String) {
    Alert(Alert.AlertType.WARNING).apply {
        title = "Browser konnte nicht geöffnet werden"
        headerText = "Die URL konnte nicht im Browser geöffnet werden."
        contentText = "Bitte stellen Sie sicher, dass ein Standard-Browser in den " +
            "Systemeinstellungen festgelegt ist.\n\n$url"
    }.showAndWait()
}
