/*
 * Renders a string as a QR code into a JavaFX image, one pixel per matrix cell, with configurable
 * foreground and background colours.
 */
package com.weldenor.trading.lot.app.relay

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import javafx.scene.image.Image
import javafx.scene.image.WritableImage
import javafx.scene.paint.Color

/**
 * Rendert [content] als QR-Code-Bild. Hintergrund standardmäßig weiß, Vordergrund schwarz.
 */
fun qrCodeImage(
    content: String,
    size: Int = 320,
    foreground: Color = Color.BLACK,
    background: Color = Color.WHITE,
): Image {
    // The margin is a quiet zone of 2 modules around the code, and error-correction level M is
    // used. Both affect how many modules fit into the requested size.
    val hints = mapOf(
        EncodeHintType.MARGIN to 2,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
    )
    // ZXing scales the code to at least size by size. If the content needs more modules than fit,
    // the matrix comes out larger. That is why the image is sized from the matrix and not from
    // size.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    val image = WritableImage(matrix.width, matrix.height)
    val writer = image.pixelWriter
    for (y in 0 until matrix.height) {
        for (x in 0 until matrix.width) {
            // A set bit is a dark module and is painted in the foreground colour; every other
            // pixel gets the background colour.
            writer.setColor(x, y, if (matrix.get(x, y)) foreground else background)
        }
    }
    return image
}
