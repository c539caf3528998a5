/*
 * Checks that a text control's contents parse as an Int inside the inclusive range min..max. If
 * not, it adds an IntRangeValidatorError to the control's errors. Controls that do not take text
 * input get a wrong-input-type error instead.
 */
package com.weldenor.trading.lot.app.javafx.validator

import com.weldenor.trading.lot.app.javafx.dsl.Validator
import com.weldenor.trading.lot.app.javafx.dsl.WrongInputControlValidationError
import com.weldenor.trading.lot.app.javafx.dsl.errors
import javafx.scene.control.Control
import javafx.scene.control.TextInputControl

class IntRangeValidator(
  val min: Int,
  val max: Int,
  override val requireNotNull: Boolean = false,
) : Validator {
  override fun validate(control: Control) {
    if (control is TextInputControl) {
      // Parse failures and out-of-range values both become false. For example, with min 1 and max
      // 10, "1" and "10" pass, while "11" and "abc" fail.
      val isParsableInt = runCatching {
        // toInt throws on surrounding spaces and on values beyond the Int range, so those fail.
        control.text.toInt()
      }.map { number ->
        min <= number && number <= max
      }.getOrDefault(false)
      
      if (!isParsableInt) {
         control.errors.add(IntRangeValidatorError())
      }
    } else {
      control.errors.add(
        WrongInputControlValidationError(TextInputControl::class.simpleName!!)
      )
    }
  }
}
