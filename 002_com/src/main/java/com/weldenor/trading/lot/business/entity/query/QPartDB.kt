package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.PartDB
import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.service.SpiFetchGroupQuery
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PLong
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean
import java.util.function.Consumer

/**
 * Query bean for [PartDB].
 */
@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QPartDB : QueryBean<PartDB, QPartDB> {

    companion object: EnhancedTransactional {

        /**
         * Shared 'alias' instance used as a simple 'cache' of the path properties.
         */
        private val _alias = QPartDB(true)

        private val profileLocation = io.ebean.ProfileLocation.create()

        fun get_alias(): QPartDB { return _alias }

        /**
         * Return a Query for a fetch group.
         */
        fun forFetchGroup(): QPartDB {
            val query: SpiFetchGroupQuery<PartDB> = FetchGroup.queryFor(PartDB::class.java) as SpiFetchGroupQuery<PartDB>
            return QPartDB(query).setProfileLocation(profileLocation) as QPartDB
        }
    }

    /**
     * Construct using the default DataSource.
     *
     * ```
     * QPartDB().list()
     * ```
     */
    constructor() : super(PartDB::class.java)

    /**
     * Construct with a given Database.
     *
     * ```
     * QPartDB(database).list()
     * ```
     */
    constructor(database: Database) : super(PartDB::class.java, database)

    /**
     * Construct the shared alias instance with all path properties initialised.
     */
    private constructor(alias: Boolean) : super(alias) {
        idField = PLong("id", this)
        versionField = PLong("version", this)
        captionField = PString("caption", this)
        tradeField = QTradeDB.AssocOne("trade", this)
        executionsField = QExecutionDB.AssocMany("executions", this)
    }

    /**
     * Construct for fetch group.
     */
    private constructor(fetchGroupQuery: Query<PartDB>) : super(fetchGroupQuery)

    /**
     * Private constructor used by AssocBeans.
     */
    private constructor(filter : ExpressionList<PartDB>) : super(filter)

    override fun copy(): QPartDB {
        val builder = query().copy()
        @Suppress("UNCHECKED_CAST")
        return QPartDB(builder as Query<PartDB>)
    }

    // Path properties are created lazily on first access.
    private var idField: PLong<QPartDB>? = null

    var id: PLong<QPartDB>
        get() = _id()
        set(value) {
            idField = value
        }

    fun _id(): PLong<QPartDB> {
        if (idField == null) {
            @Suppress("UNCHECKED_CAST")
            idField = PLong("id", this as QPartDB)
        }
        return idField!!
    }
    private var versionField: PLong<QPartDB>? = null

    var version: PLong<QPartDB>
        get() = _version()
        set(value) {
            versionField = value
        }

    fun _version(): PLong<QPartDB> {
        if (versionField == null) {
            @Suppress("UNCHECKED_CAST")
            versionField = PLong("version", this as QPartDB)
        }
        return versionField!!
    }
    private var captionField: PString<QPartDB>? = null

    var caption: PString<QPartDB>
        get() = _caption()
        set(value) {
            captionField = value
        }

    fun _caption(): PString<QPartDB> {
        if (captionField == null) {
            @Suppress("UNCHECKED_CAST")
            captionField = PString("caption", this as QPartDB)
        }
        return captionField!!
    }
    private var tradeField: QTradeDB.AssocOne<QPartDB>? = null

    var trade: QTradeDB.AssocOne<QPartDB>
        get() = _trade()
        set(value) {
            tradeField = value
        }

    fun _trade(): QTradeDB.AssocOne<QPartDB> {
        if (tradeField == null) {
            @Suppress("UNCHECKED_CAST")
            tradeField = QTradeDB.AssocOne<QPartDB>("trade", this as QPartDB)
        }
        return tradeField!!
    }
    private var executionsField: QExecutionDB.AssocMany<QPartDB>? = null

    var executions: QExecutionDB.AssocMany<QPartDB>
        get() = _executions()
        set(value) {
            executionsField = value
        }

    fun _executions(): QExecutionDB.AssocMany<QPartDB> {
        if (executionsField == null) {
            @Suppress("UNCHECKED_CAST")
            executionsField = QExecutionDB.AssocMany<QPartDB>("executions", this as QPartDB)
        }
        return executionsField!!
    }

    /**
     * Associated Bean query root for to-One or to-Many associations.
     */
    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    abstract class Assoc<R> : TQAssocBean<PartDB, R, QPartDB> {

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
    class AssocMany<R> : Assoc<R>, TQAssocMany<PartDB, R, QPartDB>, EnhancedTransactional {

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
        override fun filterMany(apply : Consumer<QPartDB>): R {
    val query = _newExpressionList()
    apply.accept(QPartDB(query).setProfileLocation(profileLocation))
    return _filterMany(query)
}


        /**
         * Apply predicates to the many valued property returning this Root type.
         *
         * ```
         * root.people(new QEmails()::email.contains(email))
         * ```
         */
        override fun filterMany(filter : ExpressionList<PartDB>): R {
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
