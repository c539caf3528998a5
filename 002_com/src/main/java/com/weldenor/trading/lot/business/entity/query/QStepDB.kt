package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.StepDB
import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.service.SpiFetchGroupQuery
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PLong
import io.ebean.typequery.PScalarComparable
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean
import java.util.function.Consumer
import kotlin.time.Instant

/**
 * Query bean for [StepDB].
 */
@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QStepDB : QueryBean<StepDB, QStepDB> {

    companion object: EnhancedTransactional {

        /**
         * Shared 'alias' instance used as a simple 'cache' of the path properties.
         */
        private val _alias = QStepDB(true)

        private val profileLocation = io.ebean.ProfileLocation.create()

        fun get_alias(): QStepDB { return _alias }

        /**
         * Return a Query for a fetch group.
         */
        fun forFetchGroup(): QStepDB {
            val query: SpiFetchGroupQuery<StepDB> = FetchGroup.queryFor(StepDB::class.java) as SpiFetchGroupQuery<StepDB>
            return QStepDB(query).setProfileLocation(profileLocation) as QStepDB
        }
    }

    /**
     * Construct using the default DataSource.
     *
     * ```
     * QStepDB().list()
     * ```
     */
    constructor() : super(StepDB::class.java)

    /**
     * Construct with a given Database.
     *
     * ```
     * QStepDB(database).list()
     * ```
     */
    constructor(database: Database) : super(StepDB::class.java, database)

    /**
     * Construct the shared alias instance with all path properties initialised.
     */
    private constructor(alias: Boolean) : super(alias) {
        idField = PLong("id", this)
        versionField = PLong("version", this)
        captionField = PString("caption", this)
        timestampField = PScalarComparable("timestamp", this)
        tradeField = QTradeDB.AssocOne("trade", this)
        executionsField = QExecutionDB.AssocMany("executions", this)
    }

    /**
     * Construct for fetch group.
     */
    private constructor(fetchGroupQuery: Query<StepDB>) : super(fetchGroupQuery)

    /**
     * Private constructor used by AssocBeans.
     */
    private constructor(filter : ExpressionList<StepDB>) : super(filter)

    override fun copy(): QStepDB {
        val builder = query().copy()
        @Suppress("UNCHECKED_CAST")
        return QStepDB(builder as Query<StepDB>)
    }

    // Path properties are created lazily on first access.
    private var idField: PLong<QStepDB>? = null

    var id: PLong<QStepDB>
        get() = _id()
        set(value) {
            idField = value
        }

    fun _id(): PLong<QStepDB> {
        if (idField == null) {
            @Suppress("UNCHECKED_CAST")
            idField = PLong("id", this as QStepDB)
        }
        return idField!!
    }
    private var versionField: PLong<QStepDB>? = null

    var version: PLong<QStepDB>
        get() = _version()
        set(value) {
            versionField = value
        }

    fun _version(): PLong<QStepDB> {
        if (versionField == null) {
            @Suppress("UNCHECKED_CAST")
            versionField = PLong("version", this as QStepDB)
        }
        return versionField!!
    }
    private var captionField: PString<QStepDB>? = null

    var caption: PString<QStepDB>
        get() = _caption()
        set(value) {
            captionField = value
        }

    fun _caption(): PString<QStepDB> {
        if (captionField == null) {
            @Suppress("UNCHECKED_CAST")
            captionField = PString("caption", this as QStepDB)
        }
        return captionField!!
    }
    private var timestampField: PScalarComparable<QStepDB, Instant>? = null

    var timestamp: PScalarComparable<QStepDB, Instant>
        get() = _timestamp()
        set(value) {
            timestampField = value
        }

    fun _timestamp(): PScalarComparable<QStepDB, Instant> {
        if (timestampField == null) {
            @Suppress("UNCHECKED_CAST")
            timestampField = PScalarComparable("timestamp", this as QStepDB)
        }
        return timestampField!!
    }
    private var tradeField: QTradeDB.AssocOne<QStepDB>? = null

    var trade: QTradeDB.AssocOne<QStepDB>
        get() = _trade()
        set(value) {
            tradeField = value
        }

    fun _trade(): QTradeDB.AssocOne<QStepDB> {
        if (tradeField == null) {
            @Suppress("UNCHECKED_CAST")
            tradeField = QTradeDB.AssocOne<QStepDB>("trade", this as QStepDB)
        }
        return tradeField!!
    }
    private var executionsField: QExecutionDB.AssocMany<QStepDB>? = null

    var executions: QExecutionDB.AssocMany<QStepDB>
        get() = _executions()
        set(value) {
            executionsField = value
        }

    fun _executions(): QExecutionDB.AssocMany<QStepDB> {
        if (executionsField == null) {
            @Suppress("UNCHECKED_CAST")
            executionsField = QExecutionDB.AssocMany<QStepDB>("executions", this as QStepDB)
        }
        return executionsField!!
    }

    /**
     * Associated Bean query root for to-One or to-Many associations.
     */
    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    abstract class Assoc<R> : TQAssocBean<StepDB, R, QStepDB> {

        /**
         * Construct with name and root instance.
         */
      protected constructor(name: String, root: R) : super(name, root)

        /**
         * Construct with name/path and root instance.
         */
      protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        // Path properties are created lazily on first access.
        private var idField: PLong<R>? = null

        var id: PLong<R>
            get() = _id()
            set(value) {
                idField = value
            }

        fun _id(): PLong<R> {
            if (idField == null) {
                @Suppress("UNCHECKED_CAST")
                idField = PLong("id", _root, _name) as PLong<R>
            }
            return idField!!
        }
        private var versionField: PLong<R>? = null

        var version: PLong<R>
            get() = _version()
            set(value) {
                versionField = value
            }

        fun _version(): PLong<R> {
            if (versionField == null) {
                @Suppress("UNCHECKED_CAST")
                versionField = PLong("version", _root, _name) as PLong<R>
            }
            return versionField!!
        }
        private var captionField: PString<R>? = null

        var caption: PString<R>
            get() = _caption()
            set(value) {
                captionField = value
            }

        fun _caption(): PString<R> {
            if (captionField == null) {
                @Suppress("UNCHECKED_CAST")
                captionField = PString("caption", _root, _name) as PString<R>
            }
            return captionField!!
        }
        private var timestampField: PScalarComparable<R, Instant>? = null

        var timestamp: PScalarComparable<R, Instant>
            get() = _timestamp()
            set(value) {
                timestampField = value
            }

        fun _timestamp(): PScalarComparable<R, Instant> {
            if (timestampField == null) {
                timestampField = PScalarComparable<R, Instant>("timestamp", _root, _name)
            }
            return timestampField!!
        }
        private var tradeField: QTradeDB.AssocOne<R>? = null

        var trade: QTradeDB.AssocOne<R>
            get() = _trade()
            set(value) {
                tradeField = value
            }

        fun _trade(): QTradeDB.AssocOne<R> {
            if (tradeField == null) {
                @Suppress("UNCHECKED_CAST")
                tradeField = QTradeDB.AssocOne<R>("trade", _root, _name) as QTradeDB.AssocOne<R>
            }
            return tradeField!!
        }
        private var executionsField: QExecutionDB.AssocMany<R>? = null

        var executions: QExecutionDB.AssocMany<R>
            get() = _executions()
            set(value) {
                executionsField = value
            }

        fun _executions(): QExecutionDB.AssocMany<R> {
            if (executionsField == null) {
                @Suppress("UNCHECKED_CAST")
                executionsField = QExecutionDB.AssocMany<R>("executions", _root, _name) as QExecutionDB.AssocMany<R>
            }
            return executionsField!!
        }
    }

    /**
     * Multi-Value Association Query Bean.
     */
    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocMany<R> : Assoc<R>, TQAssocMany<StepDB, R, QStepDB>, EnhancedTransactional {

      constructor(name: String, root: R) : super(name, root)

      constructor(name: String, root: R, prefix: String) : super(name, root, prefix)


        companion object {
            private val profileLocation = io.ebean.ProfileLocation.create()
        }


        /**
         * Apply predicates to the many valued property returning this Root type.
         *
         * ```
         * root.people(q -> q.email.contains(email))
         * ```
         */
        override fun filterMany(apply : Consumer<QStepDB>): R {
    val query = _newExpressionList()
    apply.accept(QStepDB(query).setProfileLocation(profileLocation))
    return _filterMany(query)
}


        /**
         * Apply predicates to the many valued property returning this Root type.
         *
         * ```
         * root.people(new QEmails()::email.contains(email))
         * ```
         */
        override fun filterMany(filter : ExpressionList<StepDB>): R {
    return _filterMany(filter)
}


        /**
         * Apply raw predicates to the many valued property returning this Root type.
         *
         * @param rawExpressions Raw predicate expressions.
         * @param params Expression indexed bind parameters.
         */
        override fun filterManyRaw(rawExpressions : String, vararg params : Any): R {
            return _filterManyRaw(rawExpressions, *params)
        }


        /**
         * Helper to check if the many valued property is empty.
         */
        override fun isEmpty(): R {
            return _isEmpty()
        }


        /**
         * Helper to check if the many valued property is not empty.
         */
        override fun isNotEmpty(): R {
            return _isNotEmpty()
    }
    }

    /**
     * To-One Association Query Bean.
     */
    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocOne<R> : Assoc<R> {

      constructor(name: String, root: R) : super(name, root)

      constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    }

}
