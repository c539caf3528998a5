package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.ConfigDB

import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PLong
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean

import java.util.function.Consumer

@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
@AlreadyEnhancedMarker
class QConfigDB : QueryBean<ConfigDB, QConfigDB> {
    constructor() : super(ConfigDB::class.java) {}
    constructor(database: Database) : super(ConfigDB::class.java, database) {}

    // The alias instance creates all properties up front
    private constructor(alias: Boolean) : super(alias) {
        id = PLong<QConfigDB>("id", this)
        version = PLong<QConfigDB>("version", this)
        container = QGenericContainerDB.AssocOne<QConfigDB>("container", this)
        user = QUserDB.AssocOne<QConfigDB>("user", this)
    }

    private constructor(fetchGroupQuery: Query<ConfigDB>) : super(fetchGroupQuery) {}
    private constructor(filter: ExpressionList<ConfigDB>) : super(filter) {}

    public override fun copy(): QConfigDB {
        return QConfigDB(query().copy())
    }

    // Properties are created lazily on first access
    private var idField: PLong<QConfigDB>? = null

    var id: PLong<QConfigDB>
        get() = _id()
        set(value) {
            idField = value
        }

    public fun _id(): PLong<QConfigDB> {
        if (idField == null) {
            idField = PLong<QConfigDB>("id", this)
        }
        return idField!!
    }

    private var versionField: PLong<QConfigDB>? = null

    var version: PLong<QConfigDB>
        get() = _version()
        set(value) {
            versionField = value
        }

    public fun _version(): PLong<QConfigDB> {
        if (versionField == null) {
            versionField = PLong<QConfigDB>("version", this)
        }
        return versionField!!
    }

    private var containerField: QGenericContainerDB.AssocOne<QConfigDB>? = null

    var container: QGenericContainerDB.AssocOne<QConfigDB>
        get() = _container()
        set(value) {
            containerField = value
        }

    public fun _container(): QGenericContainerDB.AssocOne<QConfigDB> {
        if (containerField == null) {
            containerField = QGenericContainerDB.AssocOne<QConfigDB>("container", this)
        }
        return containerField!!
    }

    private var userField: QUserDB.AssocOne<QConfigDB>? = null

    var user: QUserDB.AssocOne<QConfigDB>
        get() = _user()
        set(value) {
            userField = value
        }

    public fun _user(): QUserDB.AssocOne<QConfigDB> {
        if (userField == null) {
            userField = QUserDB.AssocOne<QConfigDB>("user", this)
        }
        return userField!!
    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    abstract class Assoc<R> : TQAssocBean<ConfigDB, R, QConfigDB> {
        protected constructor(name: String, root: R) : super(name, root) {}
        protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix) {}

        private var idField: PLong<R>? = null

        var id: PLong<R>
            get() = _id()
            set(value) {
                idField = value
            }

        public open fun _id(): PLong<R> {
            if (idField == null) {
                idField = PLong<R>("id", _root, _name)
            }
            return idField!!
        }

        private var versionField: PLong<R>? = null

        var version: PLong<R>
            get() = _version()
            set(value) {
                versionField = value
            }

        public open fun _version(): PLong<R> {
            if (versionField == null) {
                versionField = PLong<R>("version", _root, _name)
            }
            return versionField!!
        }

        private var containerField: QGenericContainerDB.AssocOne<R>? = null

        var container: QGenericContainerDB.AssocOne<R>
            get() = _container()
            set(value) {
                containerField = value
            }

        public open fun _container(): QGenericContainerDB.AssocOne<R> {
            if (containerField == null) {
                containerField = QGenericContainerDB.AssocOne<R>("container", _root, _name)
            }
            return containerField!!
        }

        private var userField: QUserDB.AssocOne<R>? = null

        var user: QUserDB.AssocOne<R>
            get() = _user()
            set(value) {
                userField = value
            }

        public open fun _user(): QUserDB.AssocOne<R> {
            if (userField == null) {
                userField = QUserDB.AssocOne<R>("user", _root, _name)
            }
            return userField!!
        }
    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocOne<R> : Assoc<R> {
        constructor(name: String, root: R) : super(name, root) {}
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix) {}
    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocMany<R> : Assoc<R>, TQAssocMany<ConfigDB, R, QConfigDB>, EnhancedTransactional {
        constructor(name: String, root: R) : super(name, root) {}
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix) {}

        public override fun filterMany(apply: Consumer<QConfigDB>): R {
            val expr: ExpressionList<ConfigDB> = _newExpressionList()
            apply.accept(QConfigDB(expr).setProfileLocation(_ebpq0))
            return _filterMany(expr)
        }

        public override fun filterMany(filter: ExpressionList<ConfigDB>): R {
            return _filterMany(filter)
        }

        public override fun filterManyRaw(rawExpressions: String, vararg params: Any): R {
            return _filterManyRaw(rawExpressions, *params)
        }

        public override fun isEmpty(): R {
            return _isEmpty()
        }

        public override fun isNotEmpty(): R {
            return _isNotEmpty()
        }

        companion object {
            private val _ebpq0: ProfileLocation = ProfileLocation.create()
        }
    }

    companion object : EnhancedTransactional {
        public val _alias: QConfigDB = QConfigDB(true)
        public fun forFetchGroup(): QConfigDB {
            return QConfigDB(
                FetchGroup.queryFor<ConfigDB>(
                    ConfigDB::class.java
                )
            ).setProfileLocation(_ebpq0)
        }

        private val _ebpq0: ProfileLocation = ProfileLocation.create()
    }
}
