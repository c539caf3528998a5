/*
 * Maps a workspace row holding caption and content text and owned by one user through user_id. The
 * id is random from construction, so equality works before saving, and the version field lets JPA
 * detect conflicting updates.
 */
package com.weldenor.trading.lot.business.entity

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.random.Random

@Entity
@Table(name = "workspace")
class WorkspaceDB() {
    // The identifier is chosen when the object is created, not by the database
    @Id
    var id: Long = Random.nextLong()
    @Version
    var version: Long = 0
    lateinit var caption: String
    lateinit var content: String
    @ManyToOne
    @JoinColumn(name = "user_id")
    lateinit var user: UserDB

    constructor(user: UserDB) : this() {
        this.user = user
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }

        other as WorkspaceDB

        // Only ids are compared, so two loaded copies of one row are equal whatever their caption
        // or content.
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
