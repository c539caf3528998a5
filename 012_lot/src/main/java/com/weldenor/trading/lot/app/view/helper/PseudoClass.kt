/*
 * Shared CSS pseudo-classes toggled through pseudoClassStateChanged; RemoteConnectionButton uses
 * disconnectedPClass to mark a button without an online device.
 */
package com.weldenor.trading.lot.app.view.helper

import javafx.css.PseudoClass

val successPClass = PseudoClass.getPseudoClass("success")

val donePClass = PseudoClass.getPseudoClass("done")

val warningPClass = PseudoClass.getPseudoClass("warning")

val errorPClass = PseudoClass.getPseudoClass("error")

val disconnectedPClass = PseudoClass.getPseudoClass("disconnected")
