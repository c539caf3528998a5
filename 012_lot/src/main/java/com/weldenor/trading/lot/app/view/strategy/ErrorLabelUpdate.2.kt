/*
 * Feeds changes of the view state's error and success fields into label collectors; each function
 * suspends for as long as it keeps collecting.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.jvm.internal.Ref

context(view: ZeroDTEOpeningPutIWMView)
internal suspend fun Ref.ObjectRef<Label>.updateErrorLabel() = view.state
        .map { it.error }
        .distinctUntilChanged()
        .collect(ErrorLabelCollector(this))

context(view: ZeroDTEOpeningPutIWMView)
internal suspend fun Ref.ObjectRef<Label>.updateSuccessLabel() = view.state
        .map { it.success }
        .distinctUntilChanged()
        .collect(SuccessLabelCollector(this))
