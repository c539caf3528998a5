/*
 * JavaFX property that can be disposed; each shown implementation cancels its job.
 */
package com.weldenor.trading.lot.util.coroutine

import javafx.beans.property.Property
import javafx.beans.value.ObservableValue

interface FlowProperty<T> : Property<T>, ObservableValue<T> {
  fun dispose()
}
