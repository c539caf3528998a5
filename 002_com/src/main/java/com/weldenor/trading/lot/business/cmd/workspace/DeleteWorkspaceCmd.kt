/*
 * Deletes a workspace through Ebean, then records a WorkspacesUpdatedEvent, which holds no
 * reference to the deleted workspace.
 */
package com.weldenor.trading.lot.business.cmd.workspace

import com.weldenor.trading.lot.business.entity.WorkspaceDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.WorkspacesUpdatedEvent

import io.ebean.DB

class DeleteWorkspaceCmd(val workspace: WorkspaceDB) {

    fun execute() = collectEvents {
        DB.delete(workspace)

        event(WorkspacesUpdatedEvent)
    }

}
