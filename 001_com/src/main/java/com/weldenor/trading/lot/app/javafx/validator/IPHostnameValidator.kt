/*
 * Checks that a text control holds an IP address or hostname that InetAddress can resolve. If it
 * cannot, the check adds an error to the control's errors. Controls that do not take text input
 * get a wrong-input-type error instead.
 */
package com.weldenor.trading.lot.app.javafx.validator

import com.weldenor.trading.lot.app.javafx.dsl.Validator
import com.weldenor.trading.lot.app.javafx.dsl.WrongInputControlValidationError
import com.weldenor.trading.lot.app.javafx.dsl.errors
import java.net.InetAddress
import javafx.scene.control.Control
import javafx.scene.control.TextInputControl

class IPHostnameValidator(
  override val requireNotNull: Boolean = false,
) : Validator {

  override fun validate(control: Control) {
    if (control is TextInputControl) {

      runCatching {
        // Literal IP addresses are parsed without a lookup, but hostnames go through name
        // resolution, which can block. Any exception, such as an unknown host, counts as a failed
        // check.
        InetAddress.getByName(control.text)
      }.onFailure {
        control.errors.add(IPHostnameValidatorError())
      }
      
    } else {
      control.errors.add(
        WrongInputControlValidationError(TextInputControl::class.simpleName.orEmpty())
      )
    }
  }
}
