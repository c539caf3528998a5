package com.weldenor.trading.lot.app.javafx.svg

import com.github.weisj.jsvg.SVGDocument
import com.github.weisj.jsvg.parser.SVGLoader
import com.github.weisj.jsvg.view.ViewBox
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.net.URL
import javafx.embed.swing.SwingFXUtils
import javafx.scene.image.Image

private val svgLoader = SVGLoader()

/**
 * Loads an SVG from a resource path and converts it to a JavaFX Image
 */
fun svgImage(resourcePath: String): Image {
  // The anonymous object gives a class to resolve the path against; a leading slash makes it
  // absolute on the classpath.
  val resource = object {}.javaClass.getResource(resourcePath)
    ?: throw IllegalArgumentException("Resource not found: $resourcePath")
  return svgImage(resource)
}

/**
 * Loads an SVG from a URL and converts it to a JavaFX Image
 */
fun svgImage(url: URL): Image {
  val document = svgLoader.load(url)
    ?: throw IllegalArgumentException("Failed to load SVG from: $url")
  return renderToImage(document)
}

/**
 * Loads an SVG from a resource path and converts it to a JavaFX Image
 */
fun svgImage(resourcePath: String, width: Double): Image {
  val resource = object {}.javaClass.getResource(resourcePath)
    ?: throw IllegalArgumentException("Resource not found: $resourcePath")
  return svgImage(resource, width)
}

/**
 * Loads an SVG from a URL and converts it to a JavaFX Image
 */
fun svgImage(url: URL, width: Double): Image {
  val document = svgLoader.load(url)
    ?: throw IllegalArgumentException("Failed to load SVG from: $url")
  return renderToImage(document, width)
}

private fun renderToImage(document: SVGDocument): Image {
  val size = document.size()
  // Coerced to at least 1 because BufferedImage rejects zero sizes, which a missing or sub-pixel
  // SVG size would give.
  val width = size.width.toInt().coerceAtLeast(1)
  val height = size.height.toInt().coerceAtLeast(1)
  return renderToImage(document, width, height)
}

// Scales the height so the original aspect ratio is kept
private fun renderToImage(document: SVGDocument, targetWidth: Double): Image {
  val originalSize = document.size()
  // For a 200x100 SVG the ratio is 0.5, so a target width of 64 yields a 64x32 image.
  val aspectRatio = originalSize.height / originalSize.width
  val scaledWidth = targetWidth.toInt().coerceAtLeast(1)
  // Truncated toward zero, then raised to 1 so very flat shapes still get a valid image.
  val scaledHeight = (targetWidth * aspectRatio).toInt().coerceAtLeast(1)
  return renderToImage(document, scaledWidth, scaledHeight)
}

private fun renderToImage(document: SVGDocument, width: Int, height: Int): Image {
  val bufferedImage = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
  val g2d: Graphics2D = bufferedImage.createGraphics()

  // Enable anti-aliasing for smoother rendering
  g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
  g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

  // Render the SVG document with explicit viewport
  document.render(null, g2d, ViewBox(0f, 0f, width.toFloat(), height.toFloat()))
  // Released before conversion so the native graphics resources are freed on every call.
  g2d.dispose()

  // Convert to JavaFX Image
  return SwingFXUtils.toFXImage(bufferedImage, null)
}
