/*
 * Builds ImageView and ResizableImageView nodes around an Image and adds them to a MigPane, with
 * an optional constraint string, or to a plain Pane. Unlike the label and hyperlink helpers, each
 * add function here runs its block inside the factory function. The node is therefore configured
 * before addAndReturn receives it, and addAndReturn is given no block.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane
import unnamed.ResizableImageView

fun imageview(image: Image, block: (ImageView.() -> Unit)? = null): ImageView = ImageView(image).apply { block?.invoke(this) }

/**
 * The block's receiver is ResizableImageView, so that class's own members are reachable without a
 * cast.
 */
fun resizableImageView(image: Image, block: (ResizableImageView.() -> Unit)? = null): ResizableImageView = ResizableImageView(image).apply { block?.invoke(this) }

fun MigPane.addImageView(image: Image, constraints: String? = null, block: (ImageView.() -> Unit)? = null): ImageView = addAndReturn(imageview(image, block), constraints)

fun MigPane.addResizableImageView(image: Image, constraints: String? = null, block: (ResizableImageView.() -> Unit)? = null): ResizableImageView = addAndReturn(resizableImageView(image, block), constraints)

fun Pane.addImageView(image: Image, block: (ImageView.() -> Unit)? = null): ImageView = addAndReturn(imageview(image, block))

fun Pane.addResizableImageView(image: Image, block: (ResizableImageView.() -> Unit)? = null): ResizableImageView = addAndReturn(resizableImageView(image, block))
