/*
 * A JavaFX Preloader that shows a borderless, rounded and non-closable window while the
 * application starts. The window has a background image, a status text, a percentage and a
 * progress bar. start builds the scene and shows the stage. The application pushes
 * ProgressWithTextNotification objects, and the handler copies them into the controls held as
 * fields, the same nodes placed in the scene. On the BEFORE_START state change the stage is hidden
 * and its scene is removed.
 */
package com.weldenor.trading.lot.splashscreen

import javafx.application.Preloader
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.image.Image
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundImage
import javafx.scene.layout.BackgroundPosition
import javafx.scene.layout.BackgroundRepeat
import javafx.scene.layout.BackgroundSize
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.stage.Stage
import javafx.stage.StageStyle

/**
 * Окно показываемое пока идет запуск приложения
 */
class SplashScreen(
): Preloader()
{
   private companion object {
      private const val STYLESHEET = "/com/weldenor/trading/lot/splashscreen/style/splash.css"
      /**
       * JavaFX arcWidth and arcHeight are arc diameters, so 24 gives corners with a 12-pixel
       * radius.
       */
      private const val CORNER_RADIUS = 24.0
   }
   private val progressBar = ProgressBar(0.0)
   private val progressLabel = Label()
   private val percentLabel = Label("0 %")
   /**
    * Stays null until start runs, so the state handler uses safe calls.
    */
   private var stage : Stage? = null

   override fun start(stage: Stage)
   {
      this.stage = stage
      stage.scene = createSlashScene()

      // Безрамочное окно — закругление делаем сами через clip на bg (см. createSlashScene).
      stage.initStyle(StageStyle.TRANSPARENT)

      stage.centerOnScreen()
      makeNonClosable(stage)

      // The stage is shown last: initStyle throws if it is called after the stage is visible, and
      // centering uses the 600x400 scene that is already set.
      stage.show()
   }

   /**
    * Прегрузчик переключил состояние.
    */
   override fun handleStateChangeNotification(event: StateChangeNotification)
   {
      if (event.type == StateChangeNotification.Type.BEFORE_START)
      {
         stage?.hide()
         // Detaches the splash nodes from the stage after hiding it.
         stage?.scene = null
      }
   }

   /**
    * Обновляем прогресс инициализации приложения и надпись с текущим действием
    * Само приложение PUSHит сюда эту нотификацию.
    */
   override fun handleApplicationNotification(info: PreloaderNotification)
   {
      if (info is ProgressWithTextNotification)
      {
         progressBar.progress = info.progress
         progressLabel.text = info.text
         // The bar gets the raw value, where a negative value makes it indeterminate, while the
         // label is clamped and truncated: 0.456 gives "45 %", and 1.2 gives "100 %".
         percentLabel.text = (info.progress.coerceIn(0.0, 1.0) * 100).toInt().toString() + " %"
      }
   }

/********************************************* Private ********************************************/

   /**
    * Создаем окно загрузки
    *     splashScreen
    *       root
    *         Background
    *         TextLine
    */
   private fun createSlashScene(): Scene
   {
      // 1) Загружаем картинку
      val inputStream = javaClass.getResourceAsStream("/com/weldenor/trading/lot/splashscreen/asset/splash.png")
      val bg = Image(inputStream)

      // 2) Контейнер на всё окно
      val card = BorderPane().apply {
         // Both sizes are percentages (100 %) with cover=true, so the image fills the whole card,
         // keeps its aspect ratio and crops any overflow.
         background = Background(
            BackgroundImage(
               bg,
               BackgroundRepeat.NO_REPEAT,
               BackgroundRepeat.NO_REPEAT,
               BackgroundPosition.DEFAULT,
               BackgroundSize(100.0, 100.0, true, true, false, true)
            )
         )

         // 3) Нижняя панель: строка статуса и прогресс-бар
         bottom = VBox(10.0).apply {
            styleClass.add("splash-overlay")

            // 4) Строка: текст слева, проценты справа
            val texts = HBox().apply {
               alignment = Pos.CENTER_LEFT
               progressLabel.styleClass.add("splash-status")
               percentLabel.styleClass.add("splash-percent")
               // The spacer takes all free width, which pushes the percentage label to the right
               // edge.
               val spacer = Region().also { HBox.setHgrow(it, Priority.ALWAYS) }
               children.addAll(progressLabel, spacer, percentLabel)
            }

            progressBar.apply {
               styleClass.add("splash-progress")
               // Without this the bar keeps its preferred width, and the VBox cannot stretch it
               // across the panel.
               maxWidth = Double.MAX_VALUE
            }

            children.addAll(texts, progressBar)
         }
      }

      // 5) Собираем root
      val root = StackPane(card)

      root.styleClass.add("splash-root")

      val clip = Rectangle().apply { arcWidth = CORNER_RADIUS; arcHeight = CORNER_RADIUS }
      clip.widthProperty().bind(card.widthProperty())
      clip.heightProperty().bind(card.heightProperty())
      // The clip is bound to the card size so the rounded corners follow any resize; it works with
      // the transparent stage and scene fill, so the cut-off corners show what lies behind the
      // window.
      card.clip = clip

      val scene = Scene(root, 600.0, 400.0)
      //во избежании неприятных сюрпризов в пикселях что не попали на прямоугольник подложки делаем их прозрачными
      scene.fill = Color.TRANSPARENT
      scene.stylesheets.add(javaClass.getResource(STYLESHEET)!!.toExternalForm())

      return scene
   }

   /**
    * Only external close requests are consumed; hide() in the state handler does not fire this
    * event, so the preloader can still hide the window.
    */
   private fun makeNonClosable(stage: Stage)
   {
      // блокировка закрытия через Alt+F4
      stage.setOnCloseRequest { event -> event.consume() }
   }


/********************************************* Public ********************************************/

   /**
    * Передаем информацию на отображение о состоянии загрузки
    */
   class ProgressWithTextNotification(progress: Double, val text: String) : ProgressNotification(progress)
}
