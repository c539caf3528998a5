/*
 * Adds a double-click handler to any JavaFX node.
 */
package com.weldenor.trading.lot.app.javafx.handler

import javafx.scene.Node
import javafx.scene.input.MouseEvent

fun Node.setDoubleClick(block: (it: Node, event: MouseEvent) -> Unit) {
  // Setting onMouseClicked replaces any click handler set on the node before.
  setOnMouseClicked { mouseEvent ->
    if (mouseEvent.clickCount == 2)
      block.invoke(this@setDoubleClick, mouseEvent)
  }
}
