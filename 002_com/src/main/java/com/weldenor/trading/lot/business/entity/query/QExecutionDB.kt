package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.ExecutionState
import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PEnum
import io.ebean.typequery.PLong
import io.ebean.typequery.PScalarComparable
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean
import java.util.function.Consumer
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Query bean for [ExecutionDB].
 */
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
@AlreadyEnhancedMarker
class QExecutionDB : QueryBean<ExecutionDB, QExecutionDB> {

    constructor() : super(ExecutionDB::class.java)

    /** Property with name: [id] - java type: [Long] */
    lateinit var id: PLong<QExecutionDB>

    /** Property with name: [version] - java type: [Long] */
    lateinit var version: PLong<QExecutionDB>

    /** Property with name: [state] - java type: [ExecutionState] */
    lateinit var state: PEnum<QExecutionDB, ExecutionState>

    /** Property with name: [settlementPrice] - java type: [XBigNum] */
    lateinit var settlementPrice: PScalarComparable<QExecutionDB, XBigNum>

    /** Property with name: [size] - java type: [XBigNum] */
    lateinit var size: PScalarComparable<QExecutionDB, XBigNum>

    /** Property with name: [settlementNet] - java type: [XBigNum] */
    lateinit var settlementNet: PScalarComparable<QExecutionDB, XBigNum>

    /** Property with name: [commission] - java type: [XBigNum] */
    lateinit var commission: PScalarComparable<QExecutionDB, XBigNum>

    /** Property with name: [settlementOffset] - java type: [XBigNum] */
    lateinit var settlementOffset: PScalarComparable<QExecutionDB, XBigNum>

    /** Property with name: [multiplier] - java type: [XBigNum] */
    lateinit var multiplier: PScalarComparable<QExecutionDB, XBigNum>

    /** Property with name: [executionTimestamp] - java type: [kotlin.time.Instant] */
    lateinit var executionTimestamp: PScalarComparable<QExecutionDB, Instant>

    /** Property with name: [executionOrder] - java type: [Long] */
    lateinit var executionOrder: PLong<QExecutionDB>

    /** Property with name: [symbol] - java type: [String] */
    lateinit var symbol: PString<QExecutionDB>

    /** Property with name: [reportDate] - java type: [kotlinx.datetime.LocalDate] */
    lateinit var reportDate: PScalarComparable<QExecutionDB, LocalDate>

    /** Property with name: [step] - java type: [StepDB] */
    lateinit var step: QStepDB.AssocOne<QExecutionDB>

    /** Property with name: [part] - java type: [PartDB] */
    lateinit var part: QPartDB.AssocOne<QExecutionDB>

    /** Property with name: [trade] - java type: [TradeDB] */
    lateinit var trade: QTradeDB.AssocOne<QExecutionDB>

    /** Property with name: [accountExecution] - java type: [AccountExecutionDB] */
    lateinit var accountExecution: QAccountExecutionDB.AssocOne<QExecutionDB>

    /**
     * Construct using the given database.
     *
     * @param database The database (that this query will use to execute against).
     */
    constructor(database: Database) : super(ExecutionDB::class.java, database)

    /**
     * Construct for alias.
     */
    private constructor(dummy: Boolean) : super(dummy) {
        this.id = PLong("id", this)
        this.version = PLong("version", this)
        this.state = PEnum("state", this)
        this.settlementPrice = PScalarComparable("settlementPrice", this)
        this.size = PScalarComparable("size", this)
        this.settlementNet = PScalarComparable("settlementNet", this)
        this.commission = PScalarComparable("commission", this)
        this.settlementOffset = PScalarComparable("settlementOffset", this)
        this.multiplier = PScalarComparable("multiplier", this)
        this.executionTimestamp = PScalarComparable("executionTimestamp", this)
        this.executionOrder = PLong("executionOrder", this)
        this.symbol = PString("symbol", this)
        this.reportDate = PScalarComparable("reportDate", this)
        this.step = QStepDB.AssocOne("step", this)
        this.part = QPartDB.AssocOne("part", this)
        this.trade = QTradeDB.AssocOne("trade", this)
        this.accountExecution = QAccountExecutionDB.AssocOne("accountExecution", this)
    }

    /**
     * Construct for FetchGroupQuery.
     *
     * @param detailQuery The Query that holds other fetch features for this root query bean
     */
    private constructor(detailQuery: Query<ExecutionDB>) : super(detailQuery)

    /**
     * Construct with an expression list (for filterMany).
     */
    private constructor(expressions: ExpressionList<ExecutionDB>) : super(expressions)

    override fun copy(): QExecutionDB {
        @Suppress("UNCHECKED_CAST")
        return QExecutionDB(query().copy() as Query<ExecutionDB>)
    }

    /** Property with name: [id] - java type: [Long] */
    fun _id(): PLong<QExecutionDB> {
        if (!::id.isInitialized) id = PLong("id", this)
        return id
    }

    /** Property with name: [version] - java type: [Long] */
    fun _version(): PLong<QExecutionDB> {
        if (!::version.isInitialized) version = PLong("version", this)
        return version
    }

    /** Property with name: [state] - java type: [ExecutionState] */
    fun _state(): PEnum<QExecutionDB, ExecutionState> {
        if (!::state.isInitialized) state = PEnum("state", this)
        return state
    }

    /** Property with name: [settlementPrice] - java type: [XBigNum] */
    fun _settlementPrice(): PScalarComparable<QExecutionDB, XBigNum> {
        if (!::settlementPrice.isInitialized) settlementPrice = PScalarComparable("settlementPrice", this)
        return settlementPrice
    }

    /** Property with name: [size] - java type: [XBigNum] */
    fun _size(): PScalarComparable<QExecutionDB, XBigNum> {
        if (!::size.isInitialized) size = PScalarComparable("size", this)
        return size
    }

    /** Property with name: [settlementNet] - java type: [XBigNum] */
    fun _settlementNet(): PScalarComparable<QExecutionDB, XBigNum> {
        if (!::settlementNet.isInitialized) settlementNet = PScalarComparable("settlementNet", this)
        return settlementNet
    }

    /** Property with name: [commission] - java type: [XBigNum] */
    fun _commission(): PScalarComparable<QExecutionDB, XBigNum> {
        if (!::commission.isInitialized) commission = PScalarComparable("commission", this)
        return commission
    }

    /** Property with name: [settlementOffset] - java type: [XBigNum] */
    fun _settlementOffset(): PScalarComparable<QExecutionDB, XBigNum> {
        if (!::settlementOffset.isInitialized) settlementOffset = PScalarComparable("settlementOffset", this)
        return settlementOffset
    }

    /** Property with name: [multiplier] - java type: [XBigNum] */
    fun _multiplier(): PScalarComparable<QExecutionDB, XBigNum> {
        if (!::multiplier.isInitialized) multiplier = PScalarComparable("multiplier", this)
        return multiplier
    }

    /** Property with name: [executionTimestamp] - java type: [kotlin.time.Instant] */
    fun _executionTimestamp(): PScalarComparable<QExecutionDB, Instant> {
        if (!::executionTimestamp.isInitialized) executionTimestamp = PScalarComparable("executionTimestamp", this)
        return executionTimestamp
    }

    /** Property with name: [executionOrder] - java type: [Long] */
    fun _executionOrder(): PLong<QExecutionDB> {
        if (!::executionOrder.isInitialized) executionOrder = PLong("executionOrder", this)
        return executionOrder
    }

    /** Property with name: [symbol] - java type: [String] */
    fun _symbol(): PString<QExecutionDB> {
        if (!::symbol.isInitialized) symbol = PString("symbol", this)
        return symbol
    }

    /** Property with name: [reportDate] - java type: [kotlinx.datetime.LocalDate] */
    fun _reportDate(): PScalarComparable<QExecutionDB, LocalDate> {
        if (!::reportDate.isInitialized) reportDate = PScalarComparable("reportDate", this)
        return reportDate
    }

    /** Property with name: [step] - java type: [StepDB] */
    fun _step(): QStepDB.AssocOne<QExecutionDB> {
        if (!::step.isInitialized) step = QStepDB.AssocOne("step", this)
        return step
    }

    /** Property with name: [part] - java type: [PartDB] */
    fun _part(): QPartDB.AssocOne<QExecutionDB> {
        if (!::part.isInitialized) part = QPartDB.AssocOne("part", this)
        return part
    }

    /** Property with name: [trade] - java type: [TradeDB] */
    fun _trade(): QTradeDB.AssocOne<QExecutionDB> {
        if (!::trade.isInitialized) trade = QTradeDB.AssocOne("trade", this)
        return trade
    }

    /** Property with name: [accountExecution] - java type: [AccountExecutionDB] */
    fun _accountExecution(): QAccountExecutionDB.AssocOne<QExecutionDB> {
        if (!::accountExecution.isInitialized) accountExecution = QAccountExecutionDB.AssocOne("accountExecution", this)
        return accountExecution
    }

    /**
     * For type query bean that is 'Association One' to the root query bean
     */
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    @AlreadyEnhancedMarker
    class AssocOne<R> : Assoc<R> {

        constructor(name: String, root: R) : super(name, root)

        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    }

    /**
     * For type query bean that is 'Association Many' to the root query bean
     */
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    @AlreadyEnhancedMarker
    class AssocMany<R> : Assoc<R>, TQAssocMany<ExecutionDB, R, QExecutionDB>, EnhancedTransactional {

        constructor(name: String, root: R) : super(name, root)

        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        @Suppress("UNCHECKED_CAST")
        override fun filterMany(apply: Consumer<QExecutionDB>): R {
            val list = _newExpressionList()
            apply.accept(QExecutionDB(list).setProfileLocation(_ebpq0))
            return _filterMany(list) as R
        }

        @Suppress("UNCHECKED_CAST")
        override fun filterMany(filter: ExpressionList<ExecutionDB>): R {
            return _filterMany(filter) as R
        }

        @Suppress("UNCHECKED_CAST")
        override fun filterManyRaw(rawExpressions: String, vararg params: Any?): R {
            return _filterManyRaw(rawExpressions, *params) as R
        }

        override fun isEmpty(): R {
            return _isEmpty() as R
        }

        override fun isNotEmpty(): R {
            return _isNotEmpty() as R
        }

        companion object {
            private lateinit var _ebpq0: ProfileLocation

            init {
                _initProfileLocations()
            }

            private fun _initProfileLocations() {
                _ebpq0 = ProfileLocation.create()
            }
        }
    }

    /**
     * Base type query bean for associations to the root query bean.
     */
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    @AlreadyEnhancedMarker
    abstract class Assoc<R> : TQAssocBean<ExecutionDB, R, QExecutionDB> {

        /** Property with name: [id] - java type: [Long] */
        lateinit var id: PLong<R>

        /** Property with name: [version] - java type: [Long] */
        lateinit var version: PLong<R>

        /** Property with name: [state] - java type: [ExecutionState] */
        lateinit var state: PEnum<R, ExecutionState>

        /** Property with name: [settlementPrice] - java type: [XBigNum] */
        lateinit var settlementPrice: PScalarComparable<R, XBigNum>

        /** Property with name: [size] - java type: [XBigNum] */
        lateinit var size: PScalarComparable<R, XBigNum>

        /** Property with name: [settlementNet] - java type: [XBigNum] */
        lateinit var settlementNet: PScalarComparable<R, XBigNum>

        /** Property with name: [commission] - java type: [XBigNum] */
        lateinit var commission: PScalarComparable<R, XBigNum>

        /** Property with name: [settlementOffset] - java type: [XBigNum] */
        lateinit var settlementOffset: PScalarComparable<R, XBigNum>

        /** Property with name: [multiplier] - java type: [XBigNum] */
        lateinit var multiplier: PScalarComparable<R, XBigNum>

        /** Property with name: [executionTimestamp] - java type: [kotlin.time.Instant] */
        lateinit var executionTimestamp: PScalarComparable<R, Instant>

        /** Property with name: [executionOrder] - java type: [Long] */
        lateinit var executionOrder: PLong<R>

        /** Property with name: [symbol] - java type: [String] */
        lateinit var symbol: PString<R>

        /** Property with name: [reportDate] - java type: [kotlinx.datetime.LocalDate] */
        lateinit var reportDate: PScalarComparable<R, LocalDate>

        /** Property with name: [step] - java type: [StepDB] */
        lateinit var step: QStepDB.AssocOne<R>

        /** Property with name: [part] - java type: [PartDB] */
        lateinit var part: QPartDB.AssocOne<R>

        /** Property with name: [trade] - java type: [TradeDB] */
        lateinit var trade: QTradeDB.AssocOne<R>

        /** Property with name: [accountExecution] - java type: [AccountExecutionDB] */
        lateinit var accountExecution: QAccountExecutionDB.AssocOne<R>

        protected constructor(name: String, root: R) : super(name, root)

        protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        /** Property with name: [id] - java type: [Long] */
        open fun _id(): PLong<R> {
            if (!::id.isInitialized) id = PLong("id", _root, _name)
            return id
        }

        /** Property with name: [version] - java type: [Long] */
        open fun _version(): PLong<R> {
            if (!::version.isInitialized) version = PLong("version", _root, _name)
            return version
        }

        /** Property with name: [state] - java type: [ExecutionState] */
        open fun _state(): PEnum<R, ExecutionState> {
            if (!::state.isInitialized) state = PEnum("state", _root, _name)
            return state
        }

        /** Property with name: [settlementPrice] - java type: [XBigNum] */
        open fun _settlementPrice(): PScalarComparable<R, XBigNum> {
            if (!::settlementPrice.isInitialized) settlementPrice = PScalarComparable("settlementPrice", _root, _name)
            return settlementPrice
        }

        /** Property with name: [size] - java type: [XBigNum] */
        open fun _size(): PScalarComparable<R, XBigNum> {
            if (!::size.isInitialized) size = PScalarComparable("size", _root, _name)
            return size
        }

        /** Property with name: [settlementNet] - java type: [XBigNum] */
        open fun _settlementNet(): PScalarComparable<R, XBigNum> {
            if (!::settlementNet.isInitialized) settlementNet = PScalarComparable("settlementNet", _root, _name)
            return settlementNet
        }

        /** Property with name: [commission] - java type: [XBigNum] */
        open fun _commission(): PScalarComparable<R, XBigNum> {
            if (!::commission.isInitialized) commission = PScalarComparable("commission", _root, _name)
            return commission
        }

        /** Property with name: [settlementOffset] - java type: [XBigNum] */
        open fun _settlementOffset(): PScalarComparable<R, XBigNum> {
            if (!::settlementOffset.isInitialized) settlementOffset = PScalarComparable("settlementOffset", _root, _name)
            return settlementOffset
        }

        /** Property with name: [multiplier] - java type: [XBigNum] */
        open fun _multiplier(): PScalarComparable<R, XBigNum> {
            if (!::multiplier.isInitialized) multiplier = PScalarComparable("multiplier", _root, _name)
            return multiplier
        }

        /** Property with name: [executionTimestamp] - java type: [kotlin.time.Instant] */
        open fun _executionTimestamp(): PScalarComparable<R, Instant> {
            if (!::executionTimestamp.isInitialized) executionTimestamp = PScalarComparable("executionTimestamp", _root, _name)
            return executionTimestamp
        }

        /** Property with name: [executionOrder] - java type: [Long] */
        open fun _executionOrder(): PLong<R> {
            if (!::executionOrder.isInitialized) executionOrder = PLong("executionOrder", _root, _name)
            return executionOrder
        }

        /** Property with name: [symbol] - java type: [String] */
        open fun _symbol(): PString<R> {
            if (!::symbol.isInitialized) symbol = PString("symbol", _root, _name)
            return symbol
        }

        /** Property with name: [reportDate] - java type: [kotlinx.datetime.LocalDate] */
        open fun _reportDate(): PScalarComparable<R, LocalDate> {
            if (!::reportDate.isInitialized) reportDate = PScalarComparable("reportDate", _root, _name)
            return reportDate
        }

        /** Property with name: [step] - java type: [StepDB] */
        open fun _step(): QStepDB.AssocOne<R> {
            if (!::step.isInitialized) step = QStepDB.AssocOne("step", _root, _name)
            return step
        }

        /** Property with name: [part] - java type: [PartDB] */
        open fun _part(): QPartDB.AssocOne<R> {
            if (!::part.isInitialized) part = QPartDB.AssocOne("part", _root, _name)
            return part
        }

        /** Property with name: [trade] - java type: [TradeDB] */
        open fun _trade(): QTradeDB.AssocOne<R> {
            if (!::trade.isInitialized) trade = QTradeDB.AssocOne("trade", _root, _name)
            return trade
        }

        /** Property with name: [accountExecution] - java type: [AccountExecutionDB] */
        open fun _accountExecution(): QAccountExecutionDB.AssocOne<R> {
            if (!::accountExecution.isInitialized) accountExecution = QAccountExecutionDB.AssocOne("accountExecution", _root, _name)
            return accountExecution
        }
    }

    companion object : EnhancedTransactional {
        private lateinit var _ebpq0: ProfileLocation

        /** Shared instance whose properties are used as aliases. */
        val _alias = QExecutionDB(true)

        init {
            _initProfileLocations()
        }

        private fun _initProfileLocations() {
            _ebpq0 = ProfileLocation.create()
        }

        /**
         * Return a query bean configured for FetchGroup (use as alias).
         *
         * @return A instance used as an alias.
         */
        fun forFetchGroup(): QExecutionDB {
            val query = FetchGroup.queryFor(ExecutionDB::class.java)
            return QExecutionDB(query).setProfileLocation(_ebpq0)
        }
    }
}
