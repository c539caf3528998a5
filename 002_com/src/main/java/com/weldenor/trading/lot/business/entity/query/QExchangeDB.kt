package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.ExchangeDB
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

@TypeQueryBean("v1")
@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
class QExchangeDB : QueryBean<ExchangeDB, QExchangeDB> {
    private var idValue: PLong<QExchangeDB>? = null
    private var versionValue: PLong<QExchangeDB>? = null
    private var genericContainerValue: QGenericContainerDB.AssocOne<QExchangeDB>? = null
    private var symbolsValue: QExchangeSymbolDB.AssocMany<QExchangeDB>? = null
    private var symbolsPrimaryExchangesValue: QSymbolDB.AssocMany<QExchangeDB>? = null

    // Property accessors create their query property on first use
    var id: PLong<QExchangeDB>
        get() = _id()
        set(value) {
            idValue = value
        }

    var version: PLong<QExchangeDB>
        get() = _version()
        set(value) {
            versionValue = value
        }

    var genericContainer: QGenericContainerDB.AssocOne<QExchangeDB>
        get() = _genericContainer()
        set(value) {
            genericContainerValue = value
        }

    var symbols: QExchangeSymbolDB.AssocMany<QExchangeDB>
        get() = _symbols()
        set(value) {
            symbolsValue = value
        }

    var symbolsPrimaryExchanges: QSymbolDB.AssocMany<QExchangeDB>
        get() = _symbolsPrimaryExchanges()
        set(value) {
            symbolsPrimaryExchangesValue = value
        }

    constructor() : super(ExchangeDB::class.java)

    constructor(database: Database) : super(ExchangeDB::class.java, database)

    private constructor(alias: Boolean) : super(alias) {
        id = PLong("id", this)
        version = PLong("version", this)
        genericContainer = QGenericContainerDB.AssocOne("genericContainer", this)
        symbols = QExchangeSymbolDB.AssocMany("symbols", this)
        symbolsPrimaryExchanges = QSymbolDB.AssocMany("symbolsPrimaryExchanges", this)
    }

    private constructor(query: Query<ExchangeDB>) : super(query)

    private constructor(expr: ExpressionList<ExchangeDB>) : super(expr)

    override fun copy(): QExchangeDB {
        return QExchangeDB(query().copy())
    }

    fun _id(): PLong<QExchangeDB> {
        if (idValue == null)
            idValue = PLong("id", this)
        return idValue!!
    }

    fun _version(): PLong<QExchangeDB> {
        if (versionValue == null)
            versionValue = PLong("version", this)
        return versionValue!!
    }

    fun _genericContainer(): QGenericContainerDB.AssocOne<QExchangeDB> {
        if (genericContainerValue == null)
            genericContainerValue = QGenericContainerDB.AssocOne("genericContainer", this)
        return genericContainerValue!!
    }

    fun _symbols(): QExchangeSymbolDB.AssocMany<QExchangeDB> {
        if (symbolsValue == null)
            symbolsValue = QExchangeSymbolDB.AssocMany("symbols", this)
        return symbolsValue!!
    }

    fun _symbolsPrimaryExchanges(): QSymbolDB.AssocMany<QExchangeDB> {
        if (symbolsPrimaryExchangesValue == null)
            symbolsPrimaryExchangesValue = QSymbolDB.AssocMany("symbolsPrimaryExchanges", this)
        return symbolsPrimaryExchangesValue!!
    }

    @AlreadyEnhancedMarker
    @TypeQueryBean("v1")
    @Generated("io.ebean.querybean.generator")
    abstract class Assoc<R> : TQAssocBean<ExchangeDB, R, QExchangeDB> {

        private var idValue: PLong<R>? = null
        private var versionValue: PLong<R>? = null
        private var genericContainerValue: QGenericContainerDB.AssocOne<R>? = null
        private var symbolsValue: QExchangeSymbolDB.AssocMany<R>? = null
        private var symbolsPrimaryExchangesValue: QSymbolDB.AssocMany<R>? = null

        var id: PLong<R>
            get() = _id()
            set(value) {
                idValue = value
            }

        var version: PLong<R>
            get() = _version()
            set(value) {
                versionValue = value
            }

        var genericContainer: QGenericContainerDB.AssocOne<R>
            get() = _genericContainer()
            set(value) {
                genericContainerValue = value
            }

        var symbols: QExchangeSymbolDB.AssocMany<R>
            get() = _symbols()
            set(value) {
                symbolsValue = value
            }

        var symbolsPrimaryExchanges: QSymbolDB.AssocMany<R>
            get() = _symbolsPrimaryExchanges()
            set(value) {
                symbolsPrimaryExchangesValue = value
            }

        protected constructor(name: String, root: R) : super(name, root)

        protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        fun _id(): PLong<R> {
            if (idValue == null)
                idValue = PLong("id", _root, _name)
            return idValue!!
        }

        fun _version(): PLong<R> {
            if (versionValue == null)
                versionValue = PLong("version", _root, _name)
            return versionValue!!
        }

        fun _genericContainer(): QGenericContainerDB.AssocOne<R> {
            if (genericContainerValue == null)
                genericContainerValue = QGenericContainerDB.AssocOne("genericContainer", _root, _name)
            return genericContainerValue!!
        }

        fun _symbols(): QExchangeSymbolDB.AssocMany<R> {
            if (symbolsValue == null)
                symbolsValue = QExchangeSymbolDB.AssocMany("symbols", _root, _name)
            return symbolsValue!!
        }

        fun _symbolsPrimaryExchanges(): QSymbolDB.AssocMany<R> {
            if (symbolsPrimaryExchangesValue == null)
                symbolsPrimaryExchangesValue = QSymbolDB.AssocMany("symbolsPrimaryExchanges", _root, _name)
            return symbolsPrimaryExchangesValue!!
        }
    }

    @AlreadyEnhancedMarker
    @TypeQueryBean("v1")
    @Generated("io.ebean.querybean.generator")
    class AssocMany<R> : Assoc<R>, TQAssocMany<ExchangeDB, R, QExchangeDB>, EnhancedTransactional {

        companion object {
            private lateinit var profileLocation: ProfileLocation

            init {
                initProfileLocations()
            }

            private fun initProfileLocations() {
                profileLocation = ProfileLocation.create()
            }
        }

        /**
         * Construct with a property name and root instance.
         */
        constructor(name: String, root: R) : super(name, root)

        /**
         * Construct with a property name, root instance and path prefix.
         */
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        override fun filterMany(apply: Consumer<QExchangeDB>): R {
            val list = _newExpressionList()
            apply.accept(QExchangeDB(list).setProfileLocation(profileLocation))
            return _filterMany(list)
        }

        override fun filterMany(filter: ExpressionList<ExchangeDB>): R {
            return this._filterMany(filter)
        }

        override fun filterManyRaw(rawExpressions: String, vararg params: Any): R {
            return this._filterManyRaw(rawExpressions, *params)
        }

        override fun isEmpty(): R {
            return _isEmpty()
        }

        override fun isNotEmpty(): R {
            return _isNotEmpty()
        }
    }

    @AlreadyEnhancedMarker
    @TypeQueryBean("v1")
    @Generated("io.ebean.querybean.generator")
    class AssocOne<R> : Assoc<R> {

        /**
         * Construct with a property name and root instance.
         */
        constructor(name: String, root: R) : super(name, root)

        /**
         * Construct with a property name, root instance and path prefix.
         */
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
    }

    companion object : EnhancedTransactional {
        private lateinit var profileLocation: ProfileLocation

        init {
            initProfileLocations()
        }

        private fun initProfileLocations() {
            profileLocation = ProfileLocation.create()
        }

        /**
         * Shared 'Alias' instance used to provide
         * properties to select and fetch clauses.
         */
        val _alias = QExchangeDB(true)

        fun forFetchGroup(): QExchangeDB {
            return QExchangeDB(FetchGroup.queryFor(ExchangeDB::class.java)).setProfileLocation(profileLocation)
        }
    }


}
