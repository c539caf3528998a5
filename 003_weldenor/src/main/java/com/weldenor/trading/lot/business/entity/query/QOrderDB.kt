package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.OrderDB
import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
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
import kotlin.uuid.Uuid

@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QOrderDB : QueryBean<OrderDB, QOrderDB> {

    override fun copy(): QOrderDB {
        return QOrderDB(query().copy())
    }

    // Property objects are created lazily by the matching _xxx() function on first access.
    private var uuidField: PScalarComparable<QOrderDB, Uuid>? = null
    private var versionField: PLong<QOrderDB>? = null
    private var identField: PString<QOrderDB>? = null
    private var contentField: PString<QOrderDB>? = null
    private var filledField: PScalarComparable<QOrderDB, Instant>? = null
    private var canceledField: PScalarComparable<QOrderDB, Instant>? = null
    private var createdField: PScalarComparable<QOrderDB, Instant>? = null
    private var missingSinceField: PScalarComparable<QOrderDB, Instant>? = null
    private var accountField: PString<QOrderDB>? = null
    private var tradeField: QTradeDB.AssocOne<QOrderDB>? = null

    var uuid: PScalarComparable<QOrderDB, Uuid>
        get() = _uuid()
        set(value) {
            uuidField = value
        }

    var version: PLong<QOrderDB>
        get() = _version()
        set(value) {
            versionField = value
        }

    var ident: PString<QOrderDB>
        get() = _ident()
        set(value) {
            identField = value
        }

    var content: PString<QOrderDB>
        get() = _content()
        set(value) {
            contentField = value
        }

    var filled: PScalarComparable<QOrderDB, Instant>
        get() = _filled()
        set(value) {
            filledField = value
        }

    var canceled: PScalarComparable<QOrderDB, Instant>
        get() = _canceled()
        set(value) {
            canceledField = value
        }

    var created: PScalarComparable<QOrderDB, Instant>
        get() = _created()
        set(value) {
            createdField = value
        }

    var missingSince: PScalarComparable<QOrderDB, Instant>
        get() = _missingSince()
        set(value) {
            missingSinceField = value
        }

    var account: PString<QOrderDB>
        get() = _account()
        set(value) {
            accountField = value
        }

    var trade: QTradeDB.AssocOne<QOrderDB>
        get() = _trade()
        set(value) {
            tradeField = value
        }

    /**
     * Construct with default query.
     */
    constructor() : super(OrderDB::class.java)

    /**
     * Construct with specific database EbeanServer etc.
     */
    constructor(database: Database) : super(OrderDB::class.java, database)

    private constructor(alias: Boolean) : super(alias) {
        uuid = PScalarComparable<QOrderDB, Uuid>("uuid", this)
        version = PLong<QOrderDB>("version", this)
        ident = PString<QOrderDB>("ident", this)
        content = PString<QOrderDB>("content", this)
        filled = PScalarComparable<QOrderDB, Instant>("filled", this)
        canceled = PScalarComparable<QOrderDB, Instant>("canceled", this)
        created = PScalarComparable<QOrderDB, Instant>("created", this)
        missingSince = PScalarComparable<QOrderDB, Instant>("missingSince", this)
        account = PString<QOrderDB>("account", this)
        trade = QTradeDB.AssocOne("trade", this)
    }

    /**
     * advanced - Construct using a detailed FetchGroupQuery.
     */
    private constructor(fetchGroupQuery: Query<OrderDB>) : super(fetchGroupQuery)

    private constructor(filter: ExpressionList<OrderDB>) : super(filter)

    fun _uuid(): PScalarComparable<QOrderDB, Uuid> {
        if (uuidField == null) {
            uuidField = PScalarComparable<QOrderDB, Uuid>("uuid", this)
        }

        return uuidField!!
    }

    fun _version(): PLong<QOrderDB> {
        if (versionField == null) {
            versionField = PLong<QOrderDB>("version", this)
        }

        return versionField!!
    }

    fun _ident(): PString<QOrderDB> {
        if (identField == null) {
            identField = PString<QOrderDB>("ident", this)
        }

        return identField!!
    }

    fun _content(): PString<QOrderDB> {
        if (contentField == null) {
            contentField = PString<QOrderDB>("content", this)
        }

        return contentField!!
    }

    fun _filled(): PScalarComparable<QOrderDB, Instant> {
        if (filledField == null) {
            filledField = PScalarComparable<QOrderDB, Instant>("filled", this)
        }

        return filledField!!
    }

    fun _canceled(): PScalarComparable<QOrderDB, Instant> {
        if (canceledField == null) {
            canceledField = PScalarComparable<QOrderDB, Instant>("canceled", this)
        }

        return canceledField!!
    }

    fun _created(): PScalarComparable<QOrderDB, Instant> {
        if (createdField == null) {
            createdField = PScalarComparable<QOrderDB, Instant>("created", this)
        }

        return createdField!!
    }

    fun _missingSince(): PScalarComparable<QOrderDB, Instant> {
        if (missingSinceField == null) {
            missingSinceField = PScalarComparable<QOrderDB, Instant>("missingSince", this)
        }

        return missingSinceField!!
    }

    fun _account(): PString<QOrderDB> {
        if (accountField == null) {
            accountField = PString<QOrderDB>("account", this)
        }

        return accountField!!
    }

    fun _trade(): QTradeDB.AssocOne<QOrderDB> {
        if (tradeField == null) {
            tradeField = QTradeDB.AssocOne("trade", this)
        }

        return tradeField!!
    }

    /**
     * The base properties backing type assoc query bean.
     */
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    abstract class Assoc<R> : TQAssocBean<OrderDB, R, QOrderDB> {

        // Property objects are created lazily by the matching _xxx() function on first access.
        private var uuidField: PScalarComparable<R, Uuid>? = null
        private var versionField: PLong<R>? = null
        private var identField: PString<R>? = null
        private var contentField: PString<R>? = null
        private var filledField: PScalarComparable<R, Instant>? = null
        private var canceledField: PScalarComparable<R, Instant>? = null
        private var createdField: PScalarComparable<R, Instant>? = null
        private var missingSinceField: PScalarComparable<R, Instant>? = null
        private var accountField: PString<R>? = null
        private var tradeField: QTradeDB.AssocOne<R>? = null

        var uuid: PScalarComparable<R, Uuid>
            get() = _uuid()
            set(value) {
                uuidField = value
            }

        var version: PLong<R>
            get() = _version()
            set(value) {
                versionField = value
            }

        var ident: PString<R>
            get() = _ident()
            set(value) {
                identField = value
            }

        var content: PString<R>
            get() = _content()
            set(value) {
                contentField = value
            }

        var filled: PScalarComparable<R, Instant>
            get() = _filled()
            set(value) {
                filledField = value
            }

        var canceled: PScalarComparable<R, Instant>
            get() = _canceled()
            set(value) {
                canceledField = value
            }

        var created: PScalarComparable<R, Instant>
            get() = _created()
            set(value) {
                createdField = value
            }

        var missingSince: PScalarComparable<R, Instant>
            get() = _missingSince()
            set(value) {
                missingSinceField = value
            }

        var account: PString<R>
            get() = _account()
            set(value) {
                accountField = value
            }

        var trade: QTradeDB.AssocOne<R>
            get() = _trade()
            set(value) {
                tradeField = value
            }

        protected constructor(name: String, root: R) : super(name, root)
        protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        fun _uuid(): PScalarComparable<R, Uuid> {
            if (uuidField == null) {
                uuidField = PScalarComparable<R, Uuid>("uuid", _root, _name)
            }

            return uuidField!!
        }

        fun _version(): PLong<R> {
            if (versionField == null) {
                versionField = PLong<R>("version", _root, _name)
            }

            return versionField!!
        }

        fun _ident(): PString<R> {
            if (identField == null) {
                identField = PString<R>("ident", _root, _name)
            }

            return identField!!
        }

        fun _content(): PString<R> {
            if (contentField == null) {
                contentField = PString<R>("content", _root, _name)
            }

            return contentField!!
        }

        fun _filled(): PScalarComparable<R, Instant> {
            if (filledField == null) {
                filledField = PScalarComparable<R, Instant>("filled", _root, _name)
            }

            return filledField!!
        }

        fun _canceled(): PScalarComparable<R, Instant> {
            if (canceledField == null) {
                canceledField = PScalarComparable<R, Instant>("canceled", _root, _name)
            }

            return canceledField!!
        }

        fun _created(): PScalarComparable<R, Instant> {
            if (createdField == null) {
                createdField = PScalarComparable<R, Instant>("created", _root, _name)
            }

            return createdField!!
        }

        fun _missingSince(): PScalarComparable<R, Instant> {
            if (missingSinceField == null) {
                missingSinceField = PScalarComparable<R, Instant>("missingSince", _root, _name)
            }

            return missingSinceField!!
        }

        fun _account(): PString<R> {
            if (accountField == null) {
                accountField = PString<R>("account", _root, _name)
            }

            return accountField!!
        }

        fun _trade(): QTradeDB.AssocOne<R> {
            if (tradeField == null) {
                tradeField = QTradeDB.AssocOne("trade", _root, _name)
            }

            return tradeField!!
        }
    }

    /**
     * The AssocMany type root bean.
     */
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocMany<R> : Assoc<R>, TQAssocMany<OrderDB, R, QOrderDB> {

        constructor(name: String, root: R) : super(name, root)
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        companion object {

            private lateinit var profileLocation: ProfileLocation

            init {
                initProfileLocations()
            }

            private fun initProfileLocations() {
                profileLocation = ProfileLocation.create()
            }
        }

        override fun filterMany(apply: Consumer<QOrderDB>): R {
            val filter = _newExpressionList<OrderDB>()
            apply.accept(QOrderDB(filter).setProfileLocation(profileLocation))
            return _filterMany(filter)
        }

        override fun filterMany(filter: ExpressionList<OrderDB>): R {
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
     * The AssocOne type root bean.
     */
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocOne<R> : Assoc<R> {

        constructor(name: String, root: R) : super(name, root)
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
    }

    companion object {

        /**
         * Shared 'alias' instance used to provide properties to
         * select and fetch clauses etc.
         */
        val _alias: QOrderDB = QOrderDB(true)

        private lateinit var profileLocation: ProfileLocation

        init {
            initProfileLocations()
        }

        fun forFetchGroup(): QOrderDB {
            return QOrderDB(FetchGroup.queryFor(OrderDB::class.java)).setProfileLocation(profileLocation)
        }

        private fun initProfileLocations() {
            profileLocation = ProfileLocation.create()
        }
    }
}
