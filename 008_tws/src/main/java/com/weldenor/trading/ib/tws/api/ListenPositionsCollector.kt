/*
 * Maps raw position snapshots to flow items: while the shared flag is true, a snapshot becomes an
 * Initial list of all positions and clears the flag; later ones become Updates.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.command.ListenForPositionsCommand
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class ListenPositionsCollector(
    private val first: Ref.BooleanRef,
    private val flow: FlowCollector<ListenForPositionsCommand.FlowItem>,
) : FlowCollector<RawPositionsSnapshot> {
    override suspend fun emit(snapshot: RawPositionsSnapshot) {
        if (first.element) {
            first.element = false
            flow.emit(ListenForPositionsCommand.Initial(snapshot.positions.values.toList()))
        } else {
            // Later snapshots must carry a change; null throws IllegalArgumentException.
            flow.emit(ListenForPositionsCommand.Update(requireNotNull(snapshot.change)))
        }
    }
}
