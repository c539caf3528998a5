package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.util.coroutine.toProperty
import javafx.scene.control.Label
import kotlinx.coroutines.CoroutineScope
import org.tbee.javafx.scene.layout.MigPane

/**
 * Fügt den Bestellungs-Disclaimer in dieses Mig-Pane ein.
 * Der Label ist unsichtbar, solange das Lizenz-Feature zum Ausblenden des Disclaimers aktiv ist.
 * @param scope               Scope, in dem der Feature-Zustand beobachtet wird.
 * @param sCc                 Layout-Constraints für den Label. Standardmäßig eine eigene Zeile mit wachsender Breite.
 * @return der eingefügte Label
 */
context(scope: CoroutineScope)
fun MigPane.addOrderDisclaimer(sCc: String = "gap top 10, hidemode 3, span, growx, wrap"): Label {
  // The property follows the licence state for as long as scope is active.
  val hideDisclaimer = LicenseManager.featureHideDisclaimerState(scope).toProperty()

  return object : Label() {
    // Bevorzugte Breite = Mindestbreite, damit der umbrechende Text das Layout nicht aufweitet
    override fun computePrefWidth(height: Double) = computeMinWidth(height)
  }.also { label ->
    with(label) {
      styleClass.add("description")
      isWrapText = true
      maxWidth = Double.MAX_VALUE
      // A negative-infinity minimum height makes the label use its computed minimum, so wrapped
      // lines are not cut off.
      minHeight = Double.NEGATIVE_INFINITY
      i18nText("orderDisclaimer.label")
      // Hidden while the licence feature is active; hidemode 3 in the default constraints then
      // removes its space too.
      visibleProperty().bind(hideDisclaimer.not())

      this@addOrderDisclaimer.add(this, sCc)
    }
  }
}
