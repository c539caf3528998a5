package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.AccountDB

import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PLong
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean

import java.util.function.Consumer

@Generated(value = ["io.ebean.querybean.kotlin-generator"])
@TypeQueryBean("v1")
@AlreadyEnhancedMarker
class QAccountDB : QueryBean<AccountDB, QAccountDB> {
    // Property objects are created lazily on first access through the _xxx() methods
    private var idProperty: PLong<QAccountDB>? = null
    private var versionProperty: PLong<QAccountDB>? = null
    private var captionProperty: PString<QAccountDB>? = null
    private var descriptionProperty: PString<QAccountDB>? = null
    private var brokerProperty: PString<QAccountDB>? = null
    private var executionsProperty: QAccountExecutionDB.AssocMany<QAccountDB>? = null
    private var userProperty: QUserDB.AssocOne<QAccountDB>? = null
    private var genericContainerProperty: QGenericContainerDB.AssocOne<QAccountDB>? = null

    var id: PLong<QAccountDB>
        get() = _id()
        set(value) { idProperty = value }
    var version: PLong<QAccountDB>
        get() = _version()
        set(value) { versionProperty = value }
    var caption: PString<QAccountDB>
        get() = _caption()
        set(value) { captionProperty = value }
    var description: PString<QAccountDB>
        get() = _description()
        set(value) { descriptionProperty = value }
    var broker: PString<QAccountDB>
        get() = _broker()
        set(value) { brokerProperty = value }
    var executions: QAccountExecutionDB.AssocMany<QAccountDB>
        get() = _executions()
        set(value) { executionsProperty = value }
    var user: QUserDB.AssocOne<QAccountDB>
        get() = _user()
        set(value) { userProperty = value }
    var genericContainer: QGenericContainerDB.AssocOne<QAccountDB>
        get() = _genericContainer()
        set(value) { genericContainerProperty = value }

    constructor () : super(AccountDB::class.java)

    constructor(database: Database) : super(AccountDB::class.java, database)

    private constructor(alias: Boolean) : super(alias) {
        id = PLong("id", this)
        version = PLong("version", this)
        caption = PString("caption", this)
        description = PString("description", this)
        broker = PString("broker", this)
        executions = QAccountExecutionDB.AssocMany("executions", this)
        user = QUserDB.AssocOne("user", this)
        genericContainer = QGenericContainerDB.AssocOne("genericContainer", this)
    }

    private constructor(fetchGroupQuery: Query<AccountDB>) : super(fetchGroupQuery)

    private constructor(filter: ExpressionList<AccountDB>) : super(filter)

    override fun copy(): QAccountDB = QAccountDB(query().copy() as Query<AccountDB>)

    fun _id(): PLong<QAccountDB> = idProperty ?: PLong<QAccountDB>("id", this).also { idProperty = it }
    fun _version(): PLong<QAccountDB> = versionProperty ?: PLong<QAccountDB>("version", this).also { versionProperty = it }
    fun _caption(): PString<QAccountDB> = captionProperty ?: PString<QAccountDB>("caption", this).also { captionProperty = it }
    fun _description(): PString<QAccountDB> = descriptionProperty ?: PString<QAccountDB>("description", this).also { descriptionProperty = it }
    fun _broker(): PString<QAccountDB> = brokerProperty ?: PString<QAccountDB>("broker", this).also { brokerProperty = it }
    fun _executions(): QAccountExecutionDB.AssocMany<QAccountDB> = executionsProperty ?: QAccountExecutionDB.AssocMany<QAccountDB>("executions", this).also { executionsProperty = it }
    fun _user(): QUserDB.AssocOne<QAccountDB> = userProperty ?: QUserDB.AssocOne<QAccountDB>("user", this).also { userProperty = it }
    fun _genericContainer(): QGenericContainerDB.AssocOne<QAccountDB> = genericContainerProperty ?: QGenericContainerDB.AssocOne<QAccountDB>("genericContainer", this).also { genericContainerProperty = it }

    companion object : EnhancedTransactional {
        val _alias: QAccountDB = QAccountDB(true)

        private val profileLocation: ProfileLocation = ProfileLocation.create()

        fun forFetchGroup(): QAccountDB = QAccountDB(FetchGroup.queryFor(AccountDB::class.java)).setProfileLocation(profileLocation)
    }

    @Generated(value = ["io.ebean.querybean.generator"])
    @TypeQueryBean("v1")
    @Suppress("LocalVariableName","PropertyName")
    @AlreadyEnhancedMarker
    abstract class Assoc<R> : TQAssocBean<AccountDB, R, QAccountDB> {
        // Property objects are created lazily on first access through the _xxx() methods
        private var idProperty: PLong<R>? = null
        private var versionProperty: PLong<R>? = null
        private var captionProperty: PString<R>? = null
        private var descriptionProperty: PString<R>? = null
        private var brokerProperty: PString<R>? = null
        private var executionsProperty: QAccountExecutionDB.AssocMany<R>? = null
        private var userProperty: QUserDB.AssocOne<R>? = null
        private var genericContainerProperty: QGenericContainerDB.AssocOne<R>? = null

        var id: PLong<R>
            get() = _id()
            set(value) { idProperty = value }
        var version: PLong<R>
            get() = _version()
            set(value) { versionProperty = value }
        var caption: PString<R>
            get() = _caption()
            set(value) { captionProperty = value }
        var description: PString<R>
            get() = _description()
            set(value) { descriptionProperty = value }
        var broker: PString<R>
            get() = _broker()
            set(value) { brokerProperty = value }
        var executions: QAccountExecutionDB.AssocMany<R>
            get() = _executions()
            set(value) { executionsProperty = value }
        var user: QUserDB.AssocOne<R>
            get() = _user()
            set(value) { userProperty = value }
        var genericContainer: QGenericContainerDB.AssocOne<R>
            get() = _genericContainer()
            set(value) { genericContainerProperty = value }

        protected constructor(name: String, root: R) : super(name, root)

        protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        fun _id(): PLong<R> = idProperty ?: PLong<R>("id", _root, _name).also { idProperty = it }
        fun _version(): PLong<R> = versionProperty ?: PLong<R>("version", _root, _name).also { versionProperty = it }
        fun _caption(): PString<R> = captionProperty ?: PString<R>("caption", _root, _name).also { captionProperty = it }
        fun _description(): PString<R> = descriptionProperty ?: PString<R>("description", _root, _name).also { descriptionProperty = it }
        fun _broker(): PString<R> = brokerProperty ?: PString<R>("broker", _root, _name).also { brokerProperty = it }
        fun _executions(): QAccountExecutionDB.AssocMany<R> = executionsProperty ?: QAccountExecutionDB.AssocMany<R>("executions", _root, _name).also { executionsProperty = it }
        fun _user(): QUserDB.AssocOne<R> = userProperty ?: QUserDB.AssocOne<R>("user", _root, _name).also { userProperty = it }
        fun _genericContainer(): QGenericContainerDB.AssocOne<R> = genericContainerProperty ?: QGenericContainerDB.AssocOne<R>("genericContainer", _root, _name).also { genericContainerProperty = it }
    }

    @Generated(value = ["io.ebean.querybean.generator"])
    @TypeQueryBean("v1")
    @AlreadyEnhancedMarker
    class AssocOne<R> : Assoc<R> {

        constructor (name: String, root: R) : super(name, root)

        constructor (name: String, root: R, prefix: String) : super(name, root, prefix)
    }

    @Generated(value = ["io.ebean.querybean.generator"])
    @TypeQueryBean("v1")
    @AlreadyEnhancedMarker
    @Suppress("LocalVariableName","PropertyName")
    class AssocMany<R> : Assoc<R>, TQAssocMany<AccountDB, R, QAccountDB>, EnhancedTransactional
         {
        constructor (name: String, root: R) : super(name, root)

        constructor (name: String, root: R, prefix: String) : super(name, root, prefix)

        override fun filterMany(filter: ExpressionList<AccountDB>): R = _filterMany(filter) as R

        override fun filterMany(apply: Consumer<QAccountDB>): R {
            val list = _newExpressionList()
            apply.accept(QAccountDB(list).setProfileLocation(profileLocation))
            return _filterMany(list) as R
        }

        override fun isEmpty(): R = _isEmpty() as R
        override fun isNotEmpty(): R = _isNotEmpty() as R
        override fun filterManyRaw(rawExpressions: String, vararg params: Any): R = _filterManyRaw(rawExpressions, *params) as R

        private companion object {
            private val profileLocation: ProfileLocation = ProfileLocation.create()
        }
    }
}
