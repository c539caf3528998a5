/*
 * Shows a row's image file as an 80-pixel-wide, ratio-preserving preview and opens it in the
 * desktop's default application on click.
 */
package com.weldenor.trading.lot.app.view.strategy

import java.awt.Desktop
import java.io.File
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.control.TableCell
import javafx.scene.image.Image
import javafx.scene.image.ImageView

/**
 * A [TableCell] that displays an image from a [File] and opens it in the
 * system's default viewer on click.
 */
class FileImageCell : TableCell<BacktestResultRow, File?>() {

    private val imageView = ImageView().apply {
        fitWidth = 80.0
        isPreserveRatio = true
        isSmooth = true
        cursor = Cursor.HAND
    }

    init {
        setOnMouseClicked {
            // Reads the cell's current item at click time, so a reused cell opens whichever row it
            // now shows.
            val file = item
            if (file != null && file.exists()) {
                Desktop.getDesktop().open(file)
            }
        }
    }

    override fun updateItem(item: File?, empty: Boolean) {
        super.updateItem(item, empty)
        // An empty cell, null item or missing file clears the graphic, so a reused cell drops the
        // previous row's image.
        graphic = if (empty || item == null || !item.exists()) {
            null
        } else {
            imageView.image = Image(item.toURI().toString())
            imageView
        }
    }
}
