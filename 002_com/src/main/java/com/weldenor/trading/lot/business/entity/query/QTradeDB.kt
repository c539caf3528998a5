package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.TradeDB

import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.service.SpiFetchGroupQuery
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PBoolean
import io.ebean.typequery.PLong
import io.ebean.typequery.PScalarComparable
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean

import java.util.function.Consumer

import kotlin.time.Instant

@Generated("io.ebean.querybean.kotlin-generator")
@AlreadyEnhancedMarker
@TypeQueryBean("v1")
class QTradeDB : QueryBean<TradeDB, QTradeDB> {
    constructor() : super(TradeDB::class.java)

    constructor(database: Database) : super(TradeDB::class.java, database)

    private constructor(alias: Boolean) : super(alias) {
        id = PLong("id", this)
        version = PLong("version", this)
        creationTimestamp = PScalarComparable("creationTimestamp", this)
        openTimestamp = PScalarComparable("openTimestamp", this)
        closeTimestamp = PScalarComparable("closeTimestamp", this)
        caption = PString("caption", this)
        description = PString("description", this)
        strategy = QStrategyDB.AssocOne("strategy", this)
        steps = QStepDB.AssocMany("steps", this)
        parts = QPartDB.AssocMany("parts", this)
        executions = QExecutionDB.AssocMany("executions", this)
        user = QUserDB.AssocOne("user", this)
        archived = PBoolean("archived", this)    }

    private constructor(fetchGroupQuery: Query<TradeDB>) : super(fetchGroupQuery)

    private constructor(filter: ExpressionList<TradeDB>) : super(filter)

    override fun copy(): QTradeDB {
        val hquery = query().copy()
        return QTradeDB(hquery as Query<TradeDB>)
    }

    @get:JvmName("_id")
    val _id : PLong<QTradeDB>
        get() {
            if (!this::id.isInitialized) id = PLong("id", this)
            return id
        }
    lateinit var id: PLong<QTradeDB>

    @get:JvmName("_version")
    val _version : PLong<QTradeDB>
        get() {
            if (!this::version.isInitialized) version = PLong("version", this)
            return version
        }
    lateinit var version: PLong<QTradeDB>

    @get:JvmName("_creationTimestamp")
    val _creationTimestamp : PScalarComparable<QTradeDB, Instant>
        get() {
            if (!this::creationTimestamp.isInitialized) creationTimestamp = PScalarComparable("creationTimestamp", this)
            return creationTimestamp
        }
    lateinit var creationTimestamp : PScalarComparable<QTradeDB, Instant>

    @get:JvmName("_openTimestamp")
    val _openTimestamp : PScalarComparable<QTradeDB, Instant>
        get() {
            if (!this::openTimestamp.isInitialized) openTimestamp = PScalarComparable("openTimestamp", this)
            return openTimestamp
        }
    lateinit var openTimestamp : PScalarComparable<QTradeDB, Instant>

    @get:JvmName("_closeTimestamp")
    val _closeTimestamp : PScalarComparable<QTradeDB, Instant>
        get() {
            if (!this::closeTimestamp.isInitialized) closeTimestamp = PScalarComparable("closeTimestamp", this)
            return closeTimestamp
        }
    lateinit var closeTimestamp : PScalarComparable<QTradeDB, Instant>

    @get:JvmName("_caption")
    val _caption : PString<QTradeDB>
        get() {
            if (!this::caption.isInitialized) caption = PString("caption", this)
            return caption
        }
    lateinit var caption: PString<QTradeDB>

    @get:JvmName("_description")
    val _description : PString<QTradeDB>
        get() {
            if (!this::description.isInitialized) description = PString("description", this)
            return description
        }
    lateinit var description: PString<QTradeDB>

    @get:JvmName("_strategy")
    val _strategy : QStrategyDB.AssocOne<QTradeDB>
        get() {
            if (!this::strategy.isInitialized) strategy = QStrategyDB.AssocOne("strategy", this)
            return strategy
        }
    lateinit var strategy: QStrategyDB.AssocOne<QTradeDB>

    @get:JvmName("_steps")
    val _steps : QStepDB.AssocMany<QTradeDB>
        get() {
            if (!this::steps.isInitialized) steps = QStepDB.AssocMany("steps", this)
            return steps
        }
    lateinit var steps : QStepDB.AssocMany<QTradeDB>

    @get:JvmName("_parts")
    val _parts : QPartDB.AssocMany<QTradeDB>
        get() {
            if (!this::parts.isInitialized) parts = QPartDB.AssocMany("parts", this)
            return parts
        }
    lateinit var parts : QPartDB.AssocMany<QTradeDB>

    @get:JvmName("_executions")
    val _executions : QExecutionDB.AssocMany<QTradeDB>
        get() {
            if (!this::executions.isInitialized) executions = QExecutionDB.AssocMany("executions", this)
            return executions
        }
    lateinit var executions : QExecutionDB.AssocMany<QTradeDB>

    @get:JvmName("_user")
    val _user : QUserDB.AssocOne<QTradeDB>
        get() {
            if (!this::user.isInitialized) user = QUserDB.AssocOne("user", this)
            return user
        }
    lateinit var user: QUserDB.AssocOne<QTradeDB>

    @get:JvmName("_archived")
    val _archived : PBoolean<QTradeDB>
        get() {
            if (!this::archived.isInitialized) archived = PBoolean("archived", this)
            return archived
        }
    lateinit var archived: PBoolean<QTradeDB>

    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    @AlreadyEnhancedMarker
    abstract class Assoc<R> : TQAssocBean<TradeDB, R, QTradeDB> {
        protected constructor(name: String, root: R) : super(name, root)
        protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        @get:JvmName("_id")
        val _id : PLong<R>
            get() {
                if (!this::id.isInitialized) id = PLong("id", _root, _name)
                return id
            }
        lateinit var id: PLong<R>

        @get:JvmName("_version")
        val _version : PLong<R>
            get() {
                if (!this::version.isInitialized) version = PLong("version", _root, _name)
                return version
            }
        lateinit var version: PLong<R>

        @get:JvmName("_creationTimestamp")
        val _creationTimestamp : PScalarComparable<R, Instant>
            get() {
                if (!this::creationTimestamp.isInitialized) creationTimestamp = PScalarComparable("creationTimestamp", _root, _name)
                return creationTimestamp
            }
        lateinit var creationTimestamp : PScalarComparable<R, Instant>

        @get:JvmName("_openTimestamp")
        val _openTimestamp : PScalarComparable<R, Instant>
            get() {
                if (!this::openTimestamp.isInitialized) openTimestamp = PScalarComparable("openTimestamp", _root, _name)
                return openTimestamp
            }
        lateinit var openTimestamp : PScalarComparable<R, Instant>

        @get:JvmName("_closeTimestamp")
        val _closeTimestamp : PScalarComparable<R, Instant>
            get() {
                if (!this::closeTimestamp.isInitialized) closeTimestamp = PScalarComparable("closeTimestamp", _root, _name)
                return closeTimestamp
            }
        lateinit var closeTimestamp : PScalarComparable<R, Instant>

        @get:JvmName("_caption")
        val _caption : PString<R>
            get() {
                if (!this::caption.isInitialized) caption = PString("caption", _root, _name)
                return caption
            }
        lateinit var caption: PString<R>

        @get:JvmName("_description")
        val _description : PString<R>
            get() {
                if (!this::description.isInitialized) description = PString("description", _root, _name)
                return description
            }
        lateinit var description: PString<R>

        @get:JvmName("_strategy")
        val _strategy : QStrategyDB.AssocOne<R>
            get() {
                if (!this::strategy.isInitialized) strategy = QStrategyDB.AssocOne("strategy", _root, _name)
                return strategy
            }
        lateinit var strategy: QStrategyDB.AssocOne<R>

        @get:JvmName("_steps")
        val _steps : QStepDB.AssocMany<R>
            get() {
                if (!this::steps.isInitialized) steps = QStepDB.AssocMany("steps", _root, _name)
                return steps
            }
        lateinit var steps : QStepDB.AssocMany<R>

        @get:JvmName("_parts")
        val _parts : QPartDB.AssocMany<R>
            get() {
                if (!this::parts.isInitialized) parts = QPartDB.AssocMany("parts", _root, _name)
                return parts
            }
        lateinit var parts : QPartDB.AssocMany<R>

        @get:JvmName("_executions")
        val _executions : QExecutionDB.AssocMany<R>
            get() {
                if (!this::executions.isInitialized) executions = QExecutionDB.AssocMany("executions", _root, _name)
                return executions
            }
        lateinit var executions : QExecutionDB.AssocMany<R>

        @get:JvmName("_user")
        val _user : QUserDB.AssocOne<R>
            get() {
                if (!this::user.isInitialized) user = QUserDB.AssocOne("user", _root, _name)
                return user
            }
        lateinit var user: QUserDB.AssocOne<R>

        @get:JvmName("_archived")
        val _archived : PBoolean<R>
            get() {
                if (!this::archived.isInitialized) archived = PBoolean("archived", _root, _name)
                return archived
            }
        lateinit var archived: PBoolean<R>
    }

    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    @AlreadyEnhancedMarker
    class AssocMany<R>: Assoc<R>, TQAssocMany<TradeDB, R, QTradeDB>, EnhancedTransactional {
        constructor(name: String, root: R) : super(name, root)
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        override fun filterMany(apply: Consumer<QTradeDB>): R {
            val list = _newExpressionList()
            apply.accept(QTradeDB(list).setProfileLocation(profileLocation))
            return _filterMany(list)
        }

        override fun filterMany(filter: ExpressionList<TradeDB>): R {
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

        companion object {
            private val profileLocation = ProfileLocation.create()
        }
    }

    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    @AlreadyEnhancedMarker
    class AssocOne<R> : Assoc<R> {
        constructor(name: String, root: R) : super(name, root)
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
    }

    companion object : EnhancedTransactional {
        val _alias = QTradeDB(true)
        private val profileLocation = ProfileLocation.create()

        fun forFetchGroup(): QTradeDB {
            val fetchGroupQuery = FetchGroup.queryFor(TradeDB::class.java) as SpiFetchGroupQuery<TradeDB>
            return QTradeDB(fetchGroupQuery).setProfileLocation(profileLocation)
        }
    }
}
