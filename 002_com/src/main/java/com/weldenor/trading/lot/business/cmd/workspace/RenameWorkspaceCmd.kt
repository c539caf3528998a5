/*
 * Sets a workspace's caption, records a WorkspaceUpdatedEvent tagged "caption", and saves the
 * changed entity through Ebean.
 */
package com.weldenor.trading.lot.business.cmd.workspace

import com.weldenor.trading.lot.business.entity.WorkspaceDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.WorkspaceUpdatedEvent

import io.ebean.DB

class RenameWorkspaceCmd(
    val workspace: WorkspaceDB,
    val caption: String
) {

    fun execute() = collectEvents {
        workspace.caption = caption

        // The tag is the name of the field changed just above.
        event(WorkspaceUpdatedEvent(workspace, "caption"))

        DB.save(workspace)
    }

}
