/*
 * Checks that a ResizableImageView redraws a swapped image at an unchanged size: a red image is
 * shown in a 20 by 20 scene and snapshotted, then replaced with blue, and the centre pixel of a
 * second snapshot must be blue.
 */
package unnamed

import com.weldenor.trading.lot.app.view.FxTestSupport.onFx
import javafx.scene.Scene
import javafx.scene.image.WritableImage
import javafx.scene.paint.Color
import kotlin.test.Test
import kotlin.test.assertEquals

class ResizableImageViewTest {

    private fun image(color: Color) = WritableImage(2, 2).apply {
        for (x in 0..1) for (y in 0..1) pixelWriter.setColor(x, y, color)
    }

    @Test
    fun `a new image is drawn without a change of size`() = onFx {
        val view = ResizableImageView(image(Color.RED))
        Scene(view, 20.0, 20.0)
        view.snapshot(null, null)

        view.image = image(Color.BLUE)
        assertEquals(Color.BLUE, view.snapshot(null, null).pixelReader.getColor(10, 10))
    }
}
