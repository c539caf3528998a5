package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState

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
import io.ebean.typequery.PScalarComparable
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean

import java.util.function.Consumer

import kotlin.uuid.Uuid

/**
 * Query bean for [TradeDB].
 *
 * THIS IS A GENERATED OBJECT, DO NOT MODIFY THIS CLASS.
 *
 */
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
@AlreadyEnhancedMarker
class QTradeDB : QueryBean<TradeDB, QTradeDB> {

    /**
     * Property [TradeDB.uuid].
     */
    var uuid: PScalarComparable<QTradeDB,Uuid>
        get() = _uuid()
        set(value) { uuidValue = value }
    private var uuidValue: PScalarComparable<QTradeDB,Uuid>? = null

    /**
     * Property [TradeDB.version].
     */
    var version: PLong<QTradeDB>
        get() = _version()
        set(value) { versionValue = value }
    private var versionValue: PLong<QTradeDB>? = null

    /**
     * Property [TradeDB.name].
     */
    var name: PString<QTradeDB>
        get() = _name()
        set(value) { nameValue = value }
    private var nameValue: PString<QTradeDB>? = null

    /**
     * Property [TradeDB.description].
     */
    var description: PString<QTradeDB>
        get() = _description()
        set(value) { descriptionValue = value }
    private var descriptionValue: PString<QTradeDB>? = null

    /**
     * Property [TradeDB.ref].
     */
    var ref: PString<QTradeDB>
        get() = _ref()
        set(value) { refValue = value }
    private var refValue: PString<QTradeDB>? = null

    /**
     * Query bean association for [TradeDB.strategy].
     */
    var strategy: QStrategyDB.AssocOne<QTradeDB>
        get() = _strategy()
        set(value) { strategyValue = value }
    private var strategyValue: QStrategyDB.AssocOne<QTradeDB>? = null

    /**
     * Property [TradeDB.state].
     */
    var state: PEnum<QTradeDB,TradeState>
        get() = _state()
        set(value) { stateValue = value }
    private var stateValue: PEnum<QTradeDB,TradeState>? = null

    /**
     * Property [TradeDB.autoClean].
     */
    var autoClean: PBoolean<QTradeDB>
        get() = _autoClean()
        set(value) { autoCleanValue = value }
    private var autoCleanValue: PBoolean<QTradeDB>? = null

    /**
     * Query bean association for [TradeDB.parts].
     */
    var parts: QPartDB.AssocMany<QTradeDB>
        get() = _parts()
        set(value) { partsValue = value }
    private var partsValue: QPartDB.AssocMany<QTradeDB>? = null

    /**
     * Query bean association for [TradeDB.steps].
     */
    var steps: QStepDB.AssocMany<QTradeDB>
        get() = _steps()
        set(value) { stepsValue = value }
    private var stepsValue: QStepDB.AssocMany<QTradeDB>? = null

    /**
     * Query bean association for [TradeDB.executions].
     */
    var executions: QExecutionDB.AssocMany<QTradeDB>
        get() = _executions()
        set(value) { executionsValue = value }
    private var executionsValue: QExecutionDB.AssocMany<QTradeDB>? = null

    /**
     * Query bean association for [TradeDB.orders].
     */
    var orders: QOrderDB.AssocMany<QTradeDB>
        get() = _orders()
        set(value) { ordersValue = value }
    private var ordersValue: QOrderDB.AssocMany<QTradeDB>? = null

    /**
     * Query bean association for [TradeDB.genericContainer].
     */
    var genericContainer: QGenericContainerDB.AssocOne<QTradeDB>
        get() = _genericContainer()
        set(value) { genericContainerValue = value }
    private var genericContainerValue: QGenericContainerDB.AssocOne<QTradeDB>? = null

    /**
     * Construct a root query bean.
     */
    constructor() : super(TradeDB::class.java)

    /**
     * Construct with a given transactional context.
     */
    constructor(database: Database) : super(TradeDB::class.java, database)

    /**
     * Construct for alias.
     */
    private constructor(dummy: Boolean) : super(dummy) {
        uuid = PScalarComparable("uuid", this)
        version = PLong("version", this)
        name = PString("name", this)
        description = PString("description", this)
        ref = PString("ref", this)
        strategy = QStrategyDB.AssocOne("strategy", this)
        state = PEnum("state", this)
        autoClean = PBoolean("autoClean", this)
        parts = QPartDB.AssocMany("parts", this)
        steps = QStepDB.AssocMany("steps", this)
        executions = QExecutionDB.AssocMany("executions", this)
        orders = QOrderDB.AssocMany("orders", this)
        genericContainer = QGenericContainerDB.AssocOne("genericContainer", this)
    }

    /**
     * Construct from a FetchGroup query.
     */
    private constructor(fetchGroupQuery: Query<TradeDB>) : super(fetchGroupQuery)

    /**
     * Constructor for type query root elements.
     */
    private constructor(expressionList: ExpressionList<TradeDB>) : super(expressionList)

    override fun copy(): QTradeDB {
        return QTradeDB(query().copy() as Query<TradeDB>)
    }

    /**
     * Property [TradeDB.uuid].
     */
    fun _uuid(): PScalarComparable<QTradeDB,Uuid> {
        return uuidValue ?: PScalarComparable<QTradeDB,Uuid>("uuid", this).also { uuidValue = it }
    }

    /**
     * Property [TradeDB.version].
     */
    fun _version(): PLong<QTradeDB> {
        return versionValue ?: PLong<QTradeDB>("version", this).also { versionValue = it }
    }

    /**
     * Property [TradeDB.name].
     */
    fun _name(): PString<QTradeDB> {
        return nameValue ?: PString<QTradeDB>("name", this).also { nameValue = it }
    }

    /**
     * Property [TradeDB.description].
     */
    fun _description(): PString<QTradeDB> {
        return descriptionValue ?: PString<QTradeDB>("description", this).also { descriptionValue = it }
    }

    /**
     * Property [TradeDB.ref].
     */
    fun _ref(): PString<QTradeDB> {
        return refValue ?: PString<QTradeDB>("ref", this).also { refValue = it }
    }

    /**
     * Query bean association for [TradeDB.strategy].
     */
    fun _strategy(): QStrategyDB.AssocOne<QTradeDB> {
        return strategyValue ?: QStrategyDB.AssocOne<QTradeDB>("strategy", this).also { strategyValue = it }
    }

    /**
     * Property [TradeDB.state].
     */
    fun _state(): PEnum<QTradeDB,TradeState> {
        return stateValue ?: PEnum<QTradeDB,TradeState>("state", this).also { stateValue = it }
    }

    /**
     * Property [TradeDB.autoClean].
     */
    fun _autoClean(): PBoolean<QTradeDB> {
        return autoCleanValue ?: PBoolean<QTradeDB>("autoClean", this).also { autoCleanValue = it }
    }

    /**
     * Query bean association for [TradeDB.parts].
     */
    fun _parts(): QPartDB.AssocMany<QTradeDB> {
        return partsValue ?: QPartDB.AssocMany<QTradeDB>("parts", this).also { partsValue = it }
    }

    /**
     * Query bean association for [TradeDB.steps].
     */
    fun _steps(): QStepDB.AssocMany<QTradeDB> {
        return stepsValue ?: QStepDB.AssocMany<QTradeDB>("steps", this).also { stepsValue = it }
    }

    /**
     * Query bean association for [TradeDB.executions].
     */
    fun _executions(): QExecutionDB.AssocMany<QTradeDB> {
        return executionsValue ?: QExecutionDB.AssocMany<QTradeDB>("executions", this).also { executionsValue = it }
    }

    /**
     * Query bean association for [TradeDB.orders].
     */
    fun _orders(): QOrderDB.AssocMany<QTradeDB> {
        return ordersValue ?: QOrderDB.AssocMany<QTradeDB>("orders", this).also { ordersValue = it }
    }

    /**
     * Query bean association for [TradeDB.genericContainer].
     */
    fun _genericContainer(): QGenericContainerDB.AssocOne<QTradeDB> {
        return genericContainerValue ?: QGenericContainerDB.AssocOne<QTradeDB>("genericContainer", this).also { genericContainerValue = it }
    }

    /**
     * Query bean assoc bean.
     */
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    @AlreadyEnhancedMarker
    abstract class Assoc<R> : TQAssocBean<TradeDB,R,QTradeDB> {

        /**
         * Property [TradeDB.uuid].
         */
        var uuid: PScalarComparable<R,Uuid>
            get() = _uuid()
            set(value) { uuidValue = value }
        private var uuidValue: PScalarComparable<R,Uuid>? = null

        /**
         * Property [TradeDB.version].
         */
        var version: PLong<R>
            get() = _version()
            set(value) { versionValue = value }
        private var versionValue: PLong<R>? = null

        /**
         * Property [TradeDB.name].
         */
        var name: PString<R>
            get() = _name()
            set(value) { nameValue = value }
        private var nameValue: PString<R>? = null

        /**
         * Property [TradeDB.description].
         */
        var description: PString<R>
            get() = _description()
            set(value) { descriptionValue = value }
        private var descriptionValue: PString<R>? = null

        /**
         * Property [TradeDB.ref].
         */
        var ref: PString<R>
            get() = _ref()
            set(value) { refValue = value }
        private var refValue: PString<R>? = null

        /**
         * Query bean association for [TradeDB.strategy].
         */
        var strategy: QStrategyDB.AssocOne<R>
            get() = _strategy()
            set(value) { strategyValue = value }
        private var strategyValue: QStrategyDB.AssocOne<R>? = null

        /**
         * Property [TradeDB.state].
         */
        var state: PEnum<R,TradeState>
            get() = _state()
            set(value) { stateValue = value }
        private var stateValue: PEnum<R,TradeState>? = null

        /**
         * Property [TradeDB.autoClean].
         */
        var autoClean: PBoolean<R>
            get() = _autoClean()
            set(value) { autoCleanValue = value }
        private var autoCleanValue: PBoolean<R>? = null

        /**
         * Query bean association for [TradeDB.parts].
         */
        var parts: QPartDB.AssocMany<R>
            get() = _parts()
            set(value) { partsValue = value }
        private var partsValue: QPartDB.AssocMany<R>? = null

        /**
         * Query bean association for [TradeDB.steps].
         */
        var steps: QStepDB.AssocMany<R>
            get() = _steps()
            set(value) { stepsValue = value }
        private var stepsValue: QStepDB.AssocMany<R>? = null

        /**
         * Query bean association for [TradeDB.executions].
         */
        var executions: QExecutionDB.AssocMany<R>
            get() = _executions()
            set(value) { executionsValue = value }
        private var executionsValue: QExecutionDB.AssocMany<R>? = null

        /**
         * Query bean association for [TradeDB.orders].
         */
        var orders: QOrderDB.AssocMany<R>
            get() = _orders()
            set(value) { ordersValue = value }
        private var ordersValue: QOrderDB.AssocMany<R>? = null

        /**
         * Query bean association for [TradeDB.genericContainer].
         */
        var genericContainer: QGenericContainerDB.AssocOne<R>
            get() = _genericContainer()
            set(value) { genericContainerValue = value }
        private var genericContainerValue: QGenericContainerDB.AssocOne<R>? = null

        /**
         * Construct for property
         */
        protected constructor(name: String, root: R) : super(name, root)

        /**
         * Construct for property with prefix.
         */
        protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        /**
         * Property [TradeDB.uuid].
         */
        fun _uuid(): PScalarComparable<R,Uuid> {
            return uuidValue ?: PScalarComparable<R,Uuid>("uuid", _root, _name).also { uuidValue = it }
        }

        /**
         * Property [TradeDB.version].
         */
        fun _version(): PLong<R> {
            return versionValue ?: PLong<R>("version", _root, _name).also { versionValue = it }
        }

        /**
         * Property [TradeDB.name].
         */
        fun _name(): PString<R> {
            return nameValue ?: PString<R>("name", _root, _name).also { nameValue = it }
        }

        /**
         * Property [TradeDB.description].
         */
        fun _description(): PString<R> {
            return descriptionValue ?: PString<R>("description", _root, _name).also { descriptionValue = it }
        }

        /**
         * Property [TradeDB.ref].
         */
        fun _ref(): PString<R> {
            return refValue ?: PString<R>("ref", _root, _name).also { refValue = it }
        }

        /**
         * Query bean association for [TradeDB.strategy].
         */
        fun _strategy(): QStrategyDB.AssocOne<R> {
            return strategyValue ?: QStrategyDB.AssocOne<R>("strategy", _root, _name).also { strategyValue = it }
        }

        /**
         * Property [TradeDB.state].
         */
        fun _state(): PEnum<R,TradeState> {
            return stateValue ?: PEnum<R,TradeState>("state", _root, _name).also { stateValue = it }
        }

        /**
         * Property [TradeDB.autoClean].
         */
        fun _autoClean(): PBoolean<R> {
            return autoCleanValue ?: PBoolean<R>("autoClean", _root, _name).also { autoCleanValue = it }
        }

        /**
         * Query bean association for [TradeDB.parts].
         */
        fun _parts(): QPartDB.AssocMany<R> {
            return partsValue ?: QPartDB.AssocMany<R>("parts", _root, _name).also { partsValue = it }
        }

        /**
         * Query bean association for [TradeDB.steps].
         */
        fun _steps(): QStepDB.AssocMany<R> {
            return stepsValue ?: QStepDB.AssocMany<R>("steps", _root, _name).also { stepsValue = it }
        }

        /**
         * Query bean association for [TradeDB.executions].
         */
        fun _executions(): QExecutionDB.AssocMany<R> {
            return executionsValue ?: QExecutionDB.AssocMany<R>("executions", _root, _name).also { executionsValue = it }
        }

        /**
         * Query bean association for [TradeDB.orders].
         */
        fun _orders(): QOrderDB.AssocMany<R> {
            return ordersValue ?: QOrderDB.AssocMany<R>("orders", _root, _name).also { ordersValue = it }
        }

        /**
         * Query bean association for [TradeDB.genericContainer].
         */
        fun _genericContainer(): QGenericContainerDB.AssocOne<R> {
            return genericContainerValue ?: QGenericContainerDB.AssocOne<R>("genericContainer", _root, _name).also { genericContainerValue = it }
        }
    }

    /**
     * Query bean assoc many bean.
     */
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    @AlreadyEnhancedMarker
    class AssocMany<R> : Assoc<R>, TQAssocMany<TradeDB,R,QTradeDB>, EnhancedTransactional {

        /**
         * Construct for property.
         */
        constructor(name: String, root: R) : super(name, root)

        /**
         * Construct for a property with a prefix.
         */
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        /**
         * Apply filtering to a list with an additional type safe predicate.
         */
        override fun filterMany(apply: Consumer<QTradeDB>): R {
            val filterExprList = _newExpressionList<TradeDB>()
            apply.accept(QTradeDB(filterExprList).setProfileLocation(profileLocation!!))
            return _filterMany(filterExprList)
        }

        /**
         * Apply filtering with the given helper.
         */
        override fun filterMany(filter: ExpressionList<TradeDB>): R {
            return _filterMany(filter)
        }

        /**
         * Apply filtering via raw expression.
         */
        override fun filterManyRaw(rawExpressions: String, vararg params: Any?): R {
            return _filterManyRaw(rawExpressions, *params)
        }

        /**
         * Filter on the list being empty.
         */
        override fun isEmpty(): R {
            return _isEmpty()
        }

        /**
         * Filter on the list not being empty.
         */
        override fun isNotEmpty(): R {
            return _isNotEmpty()
        }

        private companion object {
            private var profileLocation: ProfileLocation? = null
            init {
                initProfileLocations()
            }
            private fun initProfileLocations() {
                profileLocation = ProfileLocation.create()
            }
        }
    }

    /**
     * Query bean assoc one bean.
     */
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    @AlreadyEnhancedMarker
    class AssocOne<R> : Assoc<R> {

        /**
         * Construct for property.
         */
        constructor(name: String, root: R) : super(name, root)

        /**
         * Construct for property with a given prefix.
         */
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
    }

    companion object : EnhancedTransactional {
        private var profileLocation: ProfileLocation? = null
        init {
            initProfileLocations()
        }
        private fun initProfileLocations() {
            profileLocation = ProfileLocation.create()
        }

        /**
         * Return the alias instance for query text generation.
         */
        val _alias = QTradeDB(true)

        /**
         * Return a standalone query bean for specified FetchGroup.
         */
        fun forFetchGroup(): QTradeDB {
            return QTradeDB(FetchGroup.queryFor(TradeDB::class.java) as Query<TradeDB>).setProfileLocation(profileLocation!!) as QTradeDB
        }
    }
}
