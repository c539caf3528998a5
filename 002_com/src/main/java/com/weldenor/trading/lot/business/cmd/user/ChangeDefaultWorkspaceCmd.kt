/*
 * Sets a user's default workspace inside a collectEvents block, records an event holding the
 * previous and new workspace, and then saves the user.
 */
package com.weldenor.trading.lot.business.cmd.user

import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.entity.WorkspaceDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.UserUpdateDefaultWorkspaceEvent

import io.ebean.DB

class ChangeDefaultWorkspaceCmd(
    val user: UserDB,
    val workspace: WorkspaceDB
) {
    fun execute() = collectEvents {
        val oldDefaultWorkspace = user.defaultWorkspace

        // If the workspace is already the default, return with no event and no save.
        if (oldDefaultWorkspace == workspace) return@collectEvents

        user.defaultWorkspace = workspace

        event(UserUpdateDefaultWorkspaceEvent(user, oldDefaultWorkspace, workspace))

        DB.save(user)
    }

}
