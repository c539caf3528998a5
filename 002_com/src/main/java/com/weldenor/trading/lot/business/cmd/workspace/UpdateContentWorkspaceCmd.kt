/*
 * Replaces a workspace's content, records a WorkspaceUpdatedEvent tagged "content", and saves the
 * changed entity through Ebean.
 */
package com.weldenor.trading.lot.business.cmd.workspace

import com.weldenor.trading.lot.business.entity.WorkspaceDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.WorkspaceUpdatedEvent

import io.ebean.DB

class UpdateContentWorkspaceCmd(
    val workspace: WorkspaceDB,
    val content: String,
) {

    fun execute() = collectEvents {
        workspace.content = content

        // The tag names the field set above, in the same way that RenameWorkspaceCmd uses
        // "caption".
        event(WorkspaceUpdatedEvent(workspace, "content"))

        DB.save(workspace)
    }

}
