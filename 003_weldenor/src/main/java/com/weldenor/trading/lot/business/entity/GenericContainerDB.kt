/*
 * Maps one row of generic_container, which holds a one-to-many list of GenericValueDB rows and is
 * tied one-to-one to a StrategyDB or a TradeDB, with a UUID key and a version column. Each of the
 * five properties is indexed by its position in _ebean_props. Each has intercepting
 * _ebean_get/_ebean_set accessors that call the shared EntityBeanIntercept first, and raw
 * getni/setni accessors, where setni marks the property loaded. The index-based overrides dispatch
 * to these by index. The values list is lateinit, so raw reads go through _ebean_getni_values,
 * which turns an unset list into null.
 */
package com.weldenor.trading.lot.business.entity

import io.ebean.DB
import io.ebean.annotation.NotNull
import io.ebean.bean.BeanCollectionLoader
import io.ebean.bean.EntityBean
import io.ebean.bean.EntityBeanIntercept
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder
import io.ebean.common.BeanList
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OneToMany
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import jakarta.persistence.Version
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
@Entity
@Table(name = "generic_container")
class GenericContainerDB : EntityBean {
    @Id
    @NotNull
    var uuid: Uuid
    @Version
    var version: Long = 0
    /**
     * mappedBy makes GenericValueDB.container the owning side, so the foreign key lives on the
     * value rows, not in this table.
     */
    @OneToMany(mappedBy = "container")
    lateinit var values: MutableList<GenericValueDB>
    /**
     * Strategy and trade are separate nullable one-to-one keys; each linking constructor sets only
     * one of them.
     */
    @OneToOne
    @JoinColumn(name = "strategy_id")
    var strategy: StrategyDB? = null
    @OneToOne
    @JoinColumn(name = "trade_id")
    var trade: TradeDB? = null

    /**
     * Runs for every constructor, so the read-only instance, which sets no uuid itself, still gets
     * one.
     */
    init {
        this.uuid = Uuid.random()
    }

    /**
     * Delegating to this() first makes the intercept exist before _ebean_set_strategy dereferences
     * it; the back-reference is then set so both objects point at each other in memory.
     */
    constructor(strategy: StrategyDB) : this() {
        _ebean_set_strategy(strategy)
        strategy.genericContainer = this
    }

    /**
     * Same two-sided linking for a trade, with the back-reference set through
     * trade.setGenericContainer.
     */
    constructor(trade: TradeDB) : this() {
        _ebean_set_trade(trade)
        trade.setGenericContainer(this)
    }

    /**
     * Equality and hash code depend on uuid alone, read through _ebean_get_uuid, which calls
     * preGetId first.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as GenericContainerDB

        return _ebean_get_uuid() == other._ebean_get_uuid()
    }

    override fun hashCode(): Int {
        return _ebean_get_uuid().hashCode()
    }

    companion object {
        /**
         * Property names in index order: values is 2, strategy 3 and trade 4, matching the cases
         * in the dispatch methods below.
         */
        @JvmField
        var _ebean_props: Array<String> = arrayOf<String>("uuid", "version", "values", "strategy", "trade")
    }

    @JvmField protected var _ebean_intercept: EntityBeanIntercept? = null
    @Transient @JvmField protected var _ebean_identity: Any? = null
    override fun _ebean_getPropertyNames(): Array<String?>? {
        return _ebean_props as Array<String?>?
    }

    override fun _ebean_getPropertyName(pos: Int): String? {
        return _ebean_props[pos]
    }

    /**
     * The intercept must exist before _ebean_set_uuid dereferences it with !!; the uuid from init
     * is then replaced by a second random one that passes through preSetter.
     */
    constructor() {
        this._ebean_intercept = InterceptReadWrite(this)
        this._ebean_set_uuid(Uuid.random())
        // A new container starts with an empty list; Ebean's instances (_ebean_newInstance) get a
        // list that loads the stored values when first read.
        this.values = BeanList()
    }

    override fun _ebean_getIntercept(): EntityBeanIntercept? {
        return _ebean_intercept
    }

    /**
     * Unlike _ebean_getIntercept, this creates a read-write intercept on demand, so it never
     * returns null.
     */
    override fun _ebean_intercept(): EntityBeanIntercept? {
        if (_ebean_intercept == null) {
            _ebean_intercept = InterceptReadWrite(this)
        }
        return _ebean_intercept
    }

    protected open fun _ebean_get_uuid(): Uuid {
        this._ebean_intercept!!.preGetId()
        return uuid
    }

    protected open fun _ebean_set_uuid(`val`: Uuid) {
        _ebean_intercept!!.preSetter(false, 0, uuid, `val`)
        uuid = `val`
    }

    protected open fun _ebean_getni_uuid(): Uuid {
        return uuid
    }

    protected open fun _ebean_setni_uuid(`val`: Uuid) {
        uuid = `val`
        _ebean_intercept!!.setLoadedProperty(0)
    }

    protected open fun _ebean_get_version(): Long {
        _ebean_intercept!!.preGetter(1)
        return version
    }

    protected open fun _ebean_set_version(`val`: Long) {
        _ebean_intercept!!.preSetter(true, 1, _ebean_get_version(), `val`)
        version = `val`
    }

    protected open fun _ebean_getni_version(): Long {
        return version
    }

    protected open fun _ebean_setni_version(`val`: Long) {
        this.version = `val`
        this._ebean_intercept!!.setLoadedProperty(1)
    }

    /**
     * Of the constructors, only the read-only one leaves values unset. On such an instance the
     * first intercepted read creates the list and reports it with initialisedMany(2).
     */
    protected open fun _ebean_get_values(): List<GenericValueDB> {
        _ebean_intercept!!.preGetter(2)
        // Lazily start with an empty list when nothing was loaded yet
        if (!this::values.isInitialized) {
            values = BeanList<GenericValueDB>()
            this._ebean_intercept!!.initialisedMany(2)
        }
        return values
    }

    protected open fun _ebean_set_values(`val`: MutableList<GenericValueDB>) {
        // The old value comes from the raw accessor and may be null, so setting values never
        // creates the empty list that _ebean_get_values would.
        _ebean_intercept!!.preSetterMany(false, 2, _ebean_getni_values(), `val`)
        values = `val`
    }

    // Raw field value, null while the list is not yet set
    protected fun _ebean_getni_values(): List<GenericValueDB>? {
        return if (this::values.isInitialized) values else null
    }

    protected fun _ebean_setni_values(`val`: MutableList<GenericValueDB>) {
        this.values = `val`
        this._ebean_intercept!!.setLoadedProperty(2)
    }

    protected open fun _ebean_get_strategy(): StrategyDB? {
        _ebean_intercept!!.preGetter(3)
        return strategy
    }

    protected open fun _ebean_set_strategy(`val`: StrategyDB?) {
        _ebean_intercept!!.preSetter(true, 3, _ebean_get_strategy(), `val`)
        strategy = `val`
    }

    protected fun _ebean_getni_strategy(): StrategyDB? {
        return strategy
    }

    protected fun _ebean_setni_strategy(`val`: StrategyDB?) {
        this.strategy = `val`
        this._ebean_intercept!!.setLoadedProperty(3)
    }

    protected open fun _ebean_get_trade(): TradeDB? {
        _ebean_intercept!!.preGetter(4)
        return trade
    }

    protected open fun _ebean_set_trade(`val`: TradeDB?) {
        _ebean_intercept!!.preSetter(true, 4, _ebean_get_trade(), `val`)
        trade = `val`
    }

    protected fun _ebean_getni_trade(): TradeDB? {
        return trade
    }

    protected fun _ebean_setni_trade(`val`: TradeDB?) {
        this.trade = `val`
        this._ebean_intercept!!.setLoadedProperty(4)
    }

    /**
     * Raw read: index 2 yields null for an unset list instead of throwing, and an nr outside 0..4
     * reaches the throw, so nr = 5 gives "Invalid index 5".
     */
    override fun _ebean_getField(nr: Int): Any? {
        when (nr) {
            0 -> return uuid
            1 -> return version
            2 -> return _ebean_getni_values()
            3 -> return strategy
            4 -> return trade
        }
        throw RuntimeException("Invalid index $nr" )
    }

    /**
     * An intercepted read of index 2 can create and register an empty list through
     * _ebean_get_values.
     */
    override fun _ebean_getFieldIntercept(nr: Int): Any? {
        when (nr) {
            0 -> return _ebean_get_uuid()
            1 -> return _ebean_get_version()
            2 -> return _ebean_get_values()
            3 -> return _ebean_get_strategy()
            4 -> return _ebean_get_trade()
        }
        throw RuntimeException("Invalid index $nr" )
    }

    /**
     * Raw write that marks the index loaded; indexes 0 and 1 target non-null types, so a null
     * value there fails the cast.
     */
    override fun _ebean_setField(nr: Int, value: Any?) {
        when (nr) {
            0 -> _ebean_setni_uuid(value as Uuid)
            1 -> _ebean_setni_version(value as Long)
            // The cast to MutableList does not check element types, so a list holding other types is
            // accepted here and fails only when an element is read.
            2 -> _ebean_setni_values(value as MutableList<GenericValueDB>)
            3 -> _ebean_setni_strategy(value as StrategyDB?)
            4 -> _ebean_setni_trade(value as TradeDB?)
            else -> throw RuntimeException("Invalid index $nr" )
        }
    }

    override fun _ebean_setFieldIntercept(nr: Int, value: Any?) {
        when (nr) {
            0 -> _ebean_set_uuid(value as Uuid)
            1 -> _ebean_set_version(value as Long)
            2 -> _ebean_set_values(value as MutableList<GenericValueDB>)
            3 -> _ebean_set_strategy(value as StrategyDB?)
            4 -> _ebean_set_trade(value as TradeDB?)
            else -> throw RuntimeException("Invalid index $nr" )
        }
    }

    /**
     * No property here carries an embedded mapping, so there is nothing to mark loaded and nothing
     * to report as dirty.
     */
    override fun _ebean_setEmbeddedLoaded() {

    }

    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    override fun _ebean_newInstance(): Any? {
        // The no-arg constructor's empty list is replaced by a direct field assignment, which
        // skips _ebean_set_values and its preSetterMany call. If DB.getDefault() does not return a
        // BeanCollectionLoader, the cast throws.
        return GenericContainerDB().also { it.values = BeanList(DB.getDefault() as BeanCollectionLoader, it, "values") }
    }

    // Read-only instance
    protected constructor(`$$empty`: EntityBean?) {
        // Only the read-only intercept is set: uuid keeps the init value, and values stays unset
        // until it is set or read through _ebean_get_values.
        this._ebean_intercept = InterceptReadOnly(this)
    }

    override fun _ebean_newInstanceReadOnly(): Any? {
        // The null argument, typed as EntityBean?, selects the read-only constructor.
        return GenericContainerDB(null as EntityBean?)
    }

    override fun toString(): String {
        val sb = ToStringBuilder()
        this.toString(sb)
        return sb.toString()
    }

    /**
     * Values comes from the raw accessor, so a read-only instance with no list prints null instead
     * of throwing.
     */
    override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("uuid", uuid)
        sb.add("version", version)
        sb.add("strategy", strategy)
        sb.add("trade", trade)
        sb.add("values", _ebean_getni_values())
        sb.end()
    }
}
