/*
 * Sets the window icons from bundled PNGs sized 16 to 1024 pixels. On macOS, it also sets the
 * taskbar icon through AWT.
 */
package com.weldenor.trading.lot.app.utils

import com.weldenor.trading.lot.app.App
import java.awt.Taskbar
import java.util.Locale
import javafx.scene.image.Image
import javafx.stage.Stage
import javax.swing.ImageIcon

fun Stage.configureSystemSpecific() {
    icons.addAll(
        Image(App::class.java.getResourceAsStream("/com/weldenor/trading/lot/app/asset/icon16.png")),
        Image(App::class.java.getResourceAsStream("/com/weldenor/trading/lot/app/asset/icon32.png")),
        Image(App::class.java.getResourceAsStream("/com/weldenor/trading/lot/app/asset/icon64.png")),
        Image(App::class.java.getResourceAsStream("/com/weldenor/trading/lot/app/asset/icon128.png")),
        Image(App::class.java.getResourceAsStream("/com/weldenor/trading/lot/app/asset/icon256.png")),
        Image(App::class.java.getResourceAsStream("/com/weldenor/trading/lot/app/asset/icon512.png")),
        Image(App::class.java.getResourceAsStream("/com/weldenor/trading/lot/app/asset/icon1024.png"))
    )

    // The name is lower-cased so the substring check matches in any case; for example, "Mac OS X"
    // becomes "mac os x".
    val os = System.getProperty("os.name").lowercase(Locale.getDefault())

    if (os.contains("mac")) {
        // Taskbar can throw UnsupportedOperationException where it is not supported and
        // SecurityException when access is denied. Both are printed, and the window icons set
        // above stay in place.
        try {
            val iconURL = App::class.java.getResource("/com/weldenor/trading/lot/app/asset/icon1024.png")

            // ImageIcon turns the 1024-pixel resource into an AWT Image, which Taskbar takes
            // instead of a JavaFX Image.
            val image = ImageIcon(iconURL).image

            val taskbar = Taskbar.getTaskbar()
            taskbar.iconImage = image
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }
}
