/*
 * Builds a new workspace owned by the given user, with the given caption and content, records a
 * WorkspacesUpdatedEvent and saves the new entity through Ebean.
 */
package com.weldenor.trading.lot.business.cmd.workspace

import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.entity.WorkspaceDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.WorkspacesUpdatedEvent

import io.ebean.DB

class CreateWorkspaceCmd(
    val user: UserDB,
    val caption: String,
    val content: String
) {

    fun execute() = collectEvents {
        val workspace = WorkspaceDB()
        workspace.caption = caption
        workspace.content = content
        workspace.user = user

        // The event is a singleton object, so it carries no data about which workspace was added.
        event( WorkspacesUpdatedEvent)

        DB.save(workspace)
    }

}
