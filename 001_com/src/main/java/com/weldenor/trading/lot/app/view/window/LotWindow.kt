/*
 * Gives app windows a dark scene fill and, only on macOS or Windows, an extended stage with a
 * custom header bar; elsewhere the header helpers return null and the platform title bar stays.
 * Call initLotWindowStyle on the stage first, then setLotHeaderBar or addLotHeaderBar to place the
 * bar.
 */
package com.weldenor.trading.lot.app.view.window

import com.weldenor.trading.lot.app.javafx.dsl.addAndReturn
import com.weldenor.trading.lot.app.javafx.dsl.headerBar

import javafx.beans.property.SimpleStringProperty
import javafx.beans.value.ObservableValue
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HeaderBar
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.stage.StageStyle

import org.tbee.javafx.scene.layout.MigPane

/**
 * Read once from os.name; for example "Windows 11" lowercases to a string containing "win".
 */
val extendedWindowSupported = System.getProperty("os.name").lowercase().run {
  contains("mac") || contains("win")
}

val lotWindowFill = Color.web("#00120C")

fun Stage.initLotWindowStyle(): Boolean {
  // The subscription also covers scenes set later, and it skips a null scene.
  sceneProperty().subscribe { scene ->
    scene?.fill = lotWindowFill
  }

  if (extendedWindowSupported) {
    initStyle(StageStyle.EXTENDED)
  }

  return extendedWindowSupported
}

fun lotHeaderBar(title: ObservableValue<String>? = null): HeaderBar = headerBar().apply {
  styleClass.add("app-header")

  if (title != null) {
    val titleLabel = Label().apply {
      styleClass.add("app-header-title")
      textProperty().bind(title)
    }
    center = titleLabel
  }
}

/**
 * Docks the bar north so it spans the pane's top edge.
 */
fun MigPane.addLotHeaderBar(title: ObservableValue<String>? = null): HeaderBar? = when {
  extendedWindowSupported -> addAndReturn(lotHeaderBar(title), "dock north")
  else -> null
}

fun MigPane.addLotHeaderBar(title: String): HeaderBar? = addLotHeaderBar(SimpleStringProperty(title))

fun BorderPane.setLotHeaderBar(title: ObservableValue<String>? = null): HeaderBar? = when {
  extendedWindowSupported -> lotHeaderBar(title).also { top = it }
  else -> null
}

fun BorderPane.setLotHeaderBar(title: String): HeaderBar? = setLotHeaderBar(SimpleStringProperty(title))
