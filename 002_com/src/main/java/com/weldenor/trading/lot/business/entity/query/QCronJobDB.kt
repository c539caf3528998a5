package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.CronJobDB
import com.weldenor.trading.lot.business.entity.CronJobTypeDB

import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PBoolean
import io.ebean.typequery.PEnum
import io.ebean.typequery.PLong
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean

import java.util.function.Consumer

/**
 * Query bean for [com.weldenor.trading.lot.business.entity.CronJobDB]
 */
@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QCronJobDB : QueryBean<CronJobDB, QCronJobDB> {

    companion object : EnhancedTransactional {
        private var profileLocation: ProfileLocation? = null

        init {
            initProfileLocations()
        }

        val _alias = QCronJobDB(true)

        fun forFetchGroup(): QCronJobDB {
            val fetchGroupQuery = FetchGroup.queryFor(CronJobDB::class.java)
            return QCronJobDB(fetchGroupQuery)
            .setProfileLocation(profileLocation)
        }

        private fun initProfileLocations() {
            profileLocation = ProfileLocation.create()
        }
    }

    lateinit var id: PLong<QCronJobDB>
    lateinit var version: PLong<QCronJobDB>
    lateinit var caption: PString<QCronJobDB>
    lateinit var cronPattern: PString<QCronJobDB>
    lateinit var description: PString<QCronJobDB>
    lateinit var type: PEnum<QCronJobDB, CronJobTypeDB>
    lateinit var enabled: PBoolean<QCronJobDB>
    lateinit var user: QUserDB.AssocOne<QCronJobDB>
    lateinit var genericContainer: QGenericContainerDB.AssocOne<QCronJobDB>
    constructor(database: Database) : super(CronJobDB::class.java, database)

    constructor() : super(CronJobDB::class.java)

    private constructor(alias: Boolean) : super(alias) {
        this.id = PLong<QCronJobDB>("id", this)
        this.version = PLong<QCronJobDB>("version", this)
        this.caption = PString<QCronJobDB>("caption", this)
        this.cronPattern = PString<QCronJobDB>("cronPattern", this)
        this.description = PString<QCronJobDB>("description", this)
        this.type = PEnum<QCronJobDB, CronJobTypeDB>("type", this)
        this.enabled = PBoolean<QCronJobDB>("enabled", this)
        this.user = QUserDB.AssocOne<QCronJobDB>("user", this)
        this.genericContainer = QGenericContainerDB.AssocOne<QCronJobDB>("genericContainer", this)
    }

    private constructor(fetchGroupQuery: Query<CronJobDB>) : super(fetchGroupQuery)
    private constructor(filter: ExpressionList<CronJobDB>) : super(filter)

    override fun copy(): QCronJobDB {
        val copy = query().copy()
        return QCronJobDB(copy)
    }

    fun _id(): PLong<QCronJobDB> {
        if (!this::id.isInitialized) {
            id = PLong<QCronJobDB>("id", this)
        }
        return id
    }

    fun _version(): PLong<QCronJobDB> {
        if (!this::version.isInitialized) {
            version = PLong<QCronJobDB>("version", this)
        }
        return version
    }

    fun _caption(): PString<QCronJobDB> {
        if (!this::caption.isInitialized) {
            caption = PString<QCronJobDB>("caption", this)
        }
        return caption
    }

    fun _cronPattern(): PString<QCronJobDB> {
        if (!this::cronPattern.isInitialized) {
            cronPattern = PString<QCronJobDB>("cronPattern", this)
        }
        return cronPattern
    }

    fun _description(): PString<QCronJobDB> {
        if (!this::description.isInitialized) {
            description = PString<QCronJobDB>("description", this)
        }
        return description
    }

    fun _type(): PEnum<QCronJobDB, CronJobTypeDB> {
        if (!this::type.isInitialized) {
            type = PEnum<QCronJobDB, CronJobTypeDB>("type", this)
        }
        return type
    }

    fun _enabled(): PBoolean<QCronJobDB> {
        if (!this::enabled.isInitialized) {
            enabled = PBoolean<QCronJobDB>("enabled", this)
        }
        return enabled
    }

    fun _user(): QUserDB.AssocOne<QCronJobDB> {
        if (!this::user.isInitialized) {
            user = QUserDB.AssocOne<QCronJobDB>("user", this)
        }
        return user
    }

    fun _genericContainer(): QGenericContainerDB.AssocOne<QCronJobDB> {
        if (!this::genericContainer.isInitialized) {
            genericContainer = QGenericContainerDB.AssocOne<QCronJobDB>("genericContainer", this)
        }
        return genericContainer
    }

    /**
     * Query bean association that can be traversed to deeper levels.
     */
    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    abstract class Assoc<R> : TQAssocBean<CronJobDB, R, QCronJobDB> {
        lateinit var id: PLong<R>
        lateinit var version: PLong<R>
        lateinit var caption: PString<R>
        lateinit var cronPattern: PString<R>
        lateinit var description: PString<R>
        lateinit var type: PEnum<R, CronJobTypeDB>
        lateinit var enabled: PBoolean<R>
        lateinit var user: QUserDB.AssocOne<R>
        lateinit var genericContainer: QGenericContainerDB.AssocOne<R>
        protected constructor(name: String, root: R): super(name, root)

        protected constructor(name: String, root: R, prefix: String): super(name, root, prefix)

        open fun _id(): PLong<R> {
            if (!this::id.isInitialized) {
                id = PLong<R>("id", _root, _name)
            }
            return id
        }

        open fun _version(): PLong<R> {
            if (!this::version.isInitialized) {
                version = PLong<R>("version", _root, _name)
            }
            return version
        }

        open fun _caption(): PString<R> {
            if (!this::caption.isInitialized) {
                caption = PString<R>("caption", _root, _name)
            }
            return caption
        }

        open fun _cronPattern(): PString<R> {
            if (!this::cronPattern.isInitialized) {
                cronPattern = PString<R>("cronPattern", _root, _name)
            }
            return cronPattern
        }

        open fun _description(): PString<R> {
            if (!this::description.isInitialized) {
                description = PString<R>("description", _root, _name)
            }
            return description
        }

        open fun _type(): PEnum<R, CronJobTypeDB> {
            if (!this::type.isInitialized) {
                type = PEnum<R, CronJobTypeDB>("type", _root, _name)
            }
            return type
        }

        open fun _enabled(): PBoolean<R> {
            if (!this::enabled.isInitialized) {
                enabled = PBoolean<R>("enabled", _root, _name)
            }
            return enabled
        }

        open fun _user(): QUserDB.AssocOne<R> {
            if (!this::user.isInitialized) {
                user = QUserDB.AssocOne<R>("user", _root, _name)
            }
            return user
        }

        open fun _genericContainer(): QGenericContainerDB.AssocOne<R> {
            if (!this::genericContainer.isInitialized) {
                genericContainer = QGenericContainerDB.AssocOne<R>("genericContainer", _root, _name)
            }
            return genericContainer
        }
    }

    /**
     * Query bean association for a list (or set) that can be traversed to deeper levels.
     */
    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocMany<R> : Assoc<R>, TQAssocMany<CronJobDB, R, QCronJobDB>, EnhancedTransactional {
        companion object {
            private var profileLocation: ProfileLocation? = null

            init {
                initProfileLocations()
            }

            private fun initProfileLocations() {
                profileLocation = ProfileLocation.create()
            }
        }

        constructor(name: String, root: R): super(name, root)
        constructor(name: String, root: R, prefix: String): super(name, root, prefix)

        override fun filterMany(apply: Consumer<QCronJobDB>): R {
            val exprList = _newExpressionList()
            apply.accept(QCronJobDB(exprList).setProfileLocation(profileLocation))
            return _filterMany(exprList)
        }

        override fun filterMany(filter: ExpressionList<CronJobDB>): R {
            return _filterMany(filter)
        }

        override fun filterManyRaw(rawExpressions: String, vararg params: Any?): R {
            return _filterManyRaw(rawExpressions, *params)
        }

        override fun isEmpty(): R {
            return _isEmpty()
        }

        override fun isNotEmpty(): R {
            return _isNotEmpty()
        }
    }

    /**
     * Query bean association to a single bean.
     */
    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocOne<R> : Assoc<R> {
        constructor(name: String, root: R): super(name, root)
        constructor(name: String, root: R, prefix: String): super(name, root, prefix)
    }
}
