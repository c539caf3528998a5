package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.PriceSnapshotDB

import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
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
import kotlin.uuid.Uuid

import kotlinx.datetime.LocalDate

@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QPriceSnapshotDB : QueryBean<PriceSnapshotDB, QPriceSnapshotDB> {

    // Property paths are created lazily on first access.
    var uuid: PScalarComparable<QPriceSnapshotDB, Uuid> = PScalarComparable("uuid", this)
        get() {
            if (field == null) {
                field = PScalarComparable("uuid", this)
            }
            return field
        }

    var version: PLong<QPriceSnapshotDB> = PLong("version", this)
        get() {
            if (field == null) {
                field = PLong("version", this)
            }
            return field
        }

    var symbol: PString<QPriceSnapshotDB> = PString("symbol", this)
        get() {
            if (field == null) {
                field = PString("symbol", this)
            }
            return field
        }

    var timestamp: PScalarComparable<QPriceSnapshotDB, Instant> = PScalarComparable("timestamp", this)
        get() {
            if (field == null) {
                field = PScalarComparable("timestamp", this)
            }
            return field
        }

    var date: PScalarComparable<QPriceSnapshotDB, LocalDate> = PScalarComparable("date", this)
        get() {
            if (field == null) {
                field = PScalarComparable("date", this)
            }
            return field
        }

    var price: PScalarComparable<QPriceSnapshotDB, XBigNum> = PScalarComparable("price", this)
        get() {
            if (field == null) {
                field = PScalarComparable("price", this)
            }
            return field
        }
    /**
     * Construct using the default Database.
     */
    constructor()  : super(PriceSnapshotDB::class.java)

    /**
     * Construct using the given Database.
     */
    constructor(database: Database) : super(PriceSnapshotDB::class.java, database)

    /**
     * Construct the shared alias instance.
     */
    private constructor(alias: Boolean) : super(alias) {
        this.uuid = PScalarComparable("uuid", this);
        this.version = PLong("version", this);
        this.symbol = PString("symbol", this);
        this.timestamp = PScalarComparable("timestamp", this);
        this.date = PScalarComparable("date", this);
        this.price = PScalarComparable("price", this);
    }


    private constructor(fetchGroupQuery: Query<PriceSnapshotDB>) : super(fetchGroupQuery)


    private constructor(filter: ExpressionList<PriceSnapshotDB>): super(filter)

    override fun copy(): QPriceSnapshotDB {
        return QPriceSnapshotDB(query().copy() as Query<PriceSnapshotDB>);
    }

    fun _uuid(): PScalarComparable<QPriceSnapshotDB, Uuid> {
        return this.uuid!!
    }
    fun _version(): PLong<QPriceSnapshotDB> {
        return this.version!!
    }
    fun _symbol(): PString<QPriceSnapshotDB> {
        return this.symbol!!
    }
    fun _timestamp(): PScalarComparable<QPriceSnapshotDB, Instant> {
        return this.timestamp!!
    }
    fun _date(): PScalarComparable<QPriceSnapshotDB, LocalDate> {
        return this.date!!
    }
    fun _price(): PScalarComparable<QPriceSnapshotDB, XBigNum> {
        return this.price!!
    }

    companion object: EnhancedTransactional {

        private val profileLocation: ProfileLocation = ProfileLocation.create()

        val _alias = QPriceSnapshotDB(true)

        fun forFetchGroup() : QPriceSnapshotDB {
            val query = FetchGroup.queryFor<PriceSnapshotDB>(PriceSnapshotDB::class.java)
            return QPriceSnapshotDB(query)
                    .setProfileLocation(profileLocation)
        }
    }

    // ===== object graph node associated bean query types =====

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    abstract class Assoc<R>  : TQAssocBean<PriceSnapshotDB, R, QPriceSnapshotDB> {

        // Property paths are created lazily on first access.
        var uuid: PScalarComparable<R, Uuid> = PScalarComparable("uuid", this._root, this._name)
            get() {
                if (field == null) {
                    field = PScalarComparable("uuid", this._root, this._name)
                }
                return field
            }

        var version: PLong<R> = PLong("version", this._root, this._name)
            get() {
                if (field == null) {
                    field = PLong("version", this._root, this._name)
                }
                return field
            }

        var symbol: PString<R> = PString("symbol", this._root, this._name)
            get() {
                if (field == null) {
                    field = PString("symbol", this._root, this._name)
                }
                return field
            }

        var timestamp: PScalarComparable<R, Instant> = PScalarComparable("timestamp", this._root, this._name)
            get() {
                if (field == null) {
                    field = PScalarComparable("timestamp", this._root, this._name)
                }
                return field
            }

        var date: PScalarComparable<R, LocalDate> = PScalarComparable("date", this._root, this._name)
            get() {
                if (field == null) {
                    field = PScalarComparable("date", this._root, this._name)
                }
                return field
            }

        var price: PScalarComparable<R, XBigNum> = PScalarComparable("price", this._root, this._name)
            get() {
                if (field == null) {
                    field = PScalarComparable("price", this._root, this._name)
                }
                return field
            }

        protected constructor(name: String, root: R) : super(name, root)

        protected constructor(name: String, root: R, prefix: String)  : super(name, root, prefix)

        fun _uuid(): PScalarComparable<R, Uuid> {
            return this.uuid!!
        }

        fun _version(): PLong<R> {
            return this.version!!
        }

        fun _symbol(): PString<R> {
            return this.symbol!!
        }

        fun _timestamp(): PScalarComparable<R, Instant> {
            return this.timestamp!!
        }

        fun _date(): PScalarComparable<R, LocalDate> {
            return this.date!!
        }

        fun _price(): PScalarComparable<R, XBigNum> {
            return this.price!!
        }

    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocMany<R>  : Assoc<R>, TQAssocMany<PriceSnapshotDB, R, QPriceSnapshotDB>, EnhancedTransactional {

        companion object {
            private val profileLocation: ProfileLocation = ProfileLocation.create()
        }

        /**
         * Construct with association path and root instance.
         */
        constructor(name: String, root: R) : super(name, root)

        /**
         * Construct with name, root instance and path prefix.
         *
         * @param name Path to the parent bean.
         * @param root The root query
         */
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        /**
         * Apply a filter against the many property joining to a related bean.
         */
        override fun filterMany(apply: Consumer<QPriceSnapshotDB>) : R {
            val list = _newExpressionList<PriceSnapshotDB>()
            apply.accept(QPriceSnapshotDB(list).setProfileLocation(profileLocation))
            return _filterMany(list)
        }

        /**
         * Apply a filter against the many property joining to a related bean.
         */
        override fun filterMany(filter: ExpressionList<PriceSnapshotDB>) : R {
            return _filterMany(filter)
        }

        /**
         * Apply a raw predicate on the many property.
         *
         * @param rawExpressions A raw predicate using parameters denoted by ?
         * @param params The bind parameter value using ebeans default position bind syntax
         * @return The root query bean
         */
        override fun filterManyRaw(rawExpressions: String, vararg params: Any) : R {
            return _filterManyRaw(rawExpressions, *params)
        }

        override fun isEmpty() : R {
            return _isEmpty()
        }

        override fun isNotEmpty() : R {
            return _isNotEmpty()
        }

    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocOne<R>  : Assoc<R>
    {

        /**
         * Construct with association path and root instance.
         */
        constructor(name: String, root: R) : super(name, root)

        /**
         * Construct with name, root instance and path prefix.
         *
         * @param name Path to the parent bean.
         * @param root The root query
         */
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    }

}
