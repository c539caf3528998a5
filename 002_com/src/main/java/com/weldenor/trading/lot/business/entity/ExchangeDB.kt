/*
 * Maps a row of the exchange table: an optional linked generic container and two inverse
 * one-to-many lists. The lists hold its ExchangeSymbolDB entries and the SymbolDB rows that name
 * it as primary exchange. As in CronJobDB, each property has a position from _ebean_props that the
 * accessors pass to the EntityBeanIntercept; intercepted accessors report reads and writes, while
 * the getni/setni variants touch fields directly. An intercepted read of an unset list creates an
 * empty BeanList and tells the intercept, so that path never returns null, while raw reads give
 * null.
 */
package com.weldenor.trading.lot.business.entity

import io.ebean.bean.EntityBean
import io.ebean.bean.EntityBeanIntercept
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder
import io.ebean.common.BeanList

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.random.Random

@Entity
@Table(name = "exchange")
class ExchangeDB : EntityBean {

    /**
     * Primary key at position 0; the no-argument constructor replaces 0 with a random Long.
     */
    @Id
    var id: Long = 0

    /**
     * Optimistic-locking version at position 1.
     */
    @Version
    var version: Long = 0

    /**
     * Inverse one-to-one whose foreign key belongs to GenericContainerDB's exchange property; null
     * when none points here.
     */
    @OneToOne(mappedBy = "exchange")
    var genericContainer: GenericContainerDB? = null

    /**
     * Inverse side keyed by ExchangeSymbolDB's exchange property; it starts unset and is filled by
     * _ebean_setField or created empty on the first intercepted read.
     */
    @OneToMany(mappedBy = "exchange")
    lateinit var symbols: MutableList<ExchangeSymbolDB>

    /**
     * SymbolDB rows whose primaryExchange is this exchange; unset lists are handled the same way
     * as symbols.
     */
    @OneToMany(mappedBy = "primaryExchange")
    lateinit var symbolsPrimaryExchanges: MutableList<SymbolDB>

    /**
     * Intercept first, because _ebean_set_id dereferences it with !!.
     */
    constructor() {
        _ebean_intercept = InterceptReadWrite(this)
        _ebean_set_id(Random.nextLong())
    }

    /**
     * Compares only ids read via _ebean_get_id; null or any other type is unequal, and the is
     * check smart-casts other so its id can be read directly.
     */
    override fun equals(other: Any?): Boolean {
        return if (other === this) {
            true
        } else if (other == null || !(other is ExchangeDB)) {
            false
        } else {
            this._ebean_get_id() == other._ebean_get_id()
        }
    }

    override fun hashCode(): Int {
        return _ebean_get_id().hashCode()
    }

    companion object {
        /**
         * Names in position order, 0 through 4; the list accessors hard-code 3 and 4, so the order
         * must match every index below.
         */
        @JvmField
        var _ebean_props = arrayOf("id", "version", "genericContainer", "symbols", "symbolsPrimaryExchanges")
    }

    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null
    override fun _ebean_getPropertyNames(): Array<String> {
        return _ebean_props
    }

    override fun _ebean_getPropertyName(pos: Int): String {
        return _ebean_props[pos]
    }

    @JvmField
    protected var _ebean_intercept: EntityBeanIntercept? = null
    override fun _ebean_getIntercept(): EntityBeanIntercept? {
        return _ebean_intercept
    }

    /**
     * Lazily installs a read-write intercept when none exists, so the result is never null.
     */
    override fun _ebean_intercept(): EntityBeanIntercept {
        if (_ebean_intercept == null) {
            this._ebean_intercept = InterceptReadWrite(this)
        }
        return _ebean_intercept!!
    }

    protected fun _ebean_getni_id(): Long {
        return this.id
    }

    protected fun _ebean_get_id(): Long {
        _ebean_intercept!!.preGetId()
        return this.id
    }

    /**
     * Passes false as the first preSetter flag, as the list setters do, whereas version and
     * genericContainer pass true.
     */
    protected fun _ebean_set_id(newValue: Long) {
        _ebean_intercept!!.preSetter(false, 0, id, newValue)
        id = newValue
    }

    protected fun _ebean_setni_id(newValue: Long) {
        id = newValue
        _ebean_intercept!!.setLoadedProperty(0)
    }

    protected fun _ebean_getni_version(): Long {
        return version
    }

    protected fun _ebean_get_version(): Long {
        _ebean_intercept!!.preGetter(1)
        return version
    }

    protected fun _ebean_set_version(newValue: Long) {
        _ebean_intercept!!.preSetter(true, 1, _ebean_get_version(), newValue)
        version = newValue
    }

    protected fun _ebean_setni_version(newValue: Long) {
        version = newValue
        _ebean_intercept!!.setLoadedProperty(1)
    }

    protected fun _ebean_getni_genericContainer(): GenericContainerDB? {
        return this.genericContainer
    }

    protected fun _ebean_get_genericContainer(): GenericContainerDB? {
        _ebean_intercept!!.preGetter(2)
        return genericContainer
    }

    protected fun _ebean_set_genericContainer(newValue: GenericContainerDB?) {
        _ebean_intercept!!.preSetter(true, 2, _ebean_get_genericContainer(), newValue)
        genericContainer = newValue
    }

    protected fun _ebean_setni_genericContainer(newValue: GenericContainerDB?) {
        genericContainer = newValue
        _ebean_intercept!!.setLoadedProperty(2)
    }

    // Raw reads of lateinit fields yield null while they are unset.
    protected fun _ebean_getni_symbols(): MutableList<ExchangeSymbolDB>? {
        return if (::symbols.isInitialized) symbols else null
    }

    /**
     * Calls preGetter(3) first. If the list is still unset, it installs an empty BeanList and
     * calls initialisedMany(3) so the intercept registers the new collection.
     */
    protected fun _ebean_get_symbols(): MutableList<ExchangeSymbolDB> {
        _ebean_intercept!!.preGetter(3)
        if (!::symbols.isInitialized) {
            this.symbols = BeanList()
            _ebean_intercept!!.initialisedMany(3)
        }
        return symbols
    }

    protected fun _ebean_set_symbols(newValue: MutableList<ExchangeSymbolDB>) {
        // Uses preSetterMany and reads the old list raw, so replacing an unset list reports null
        // without first creating an empty one.
        _ebean_intercept!!.preSetterMany(false, 3, _ebean_getni_symbols(), newValue)
        symbols = newValue
    }

    protected fun _ebean_setni_symbols(newValue: MutableList<ExchangeSymbolDB>) {
        symbols = newValue
        _ebean_intercept!!.setLoadedProperty(3)
    }

    protected fun _ebean_getni_symbolsPrimaryExchanges(): MutableList<SymbolDB>? {
        return if (::symbolsPrimaryExchanges.isInitialized) symbolsPrimaryExchanges else null
    }

    /**
     * Same create-on-read rule as symbols, at position 4.
     */
    protected fun _ebean_get_symbolsPrimaryExchanges(): MutableList<SymbolDB> {
        _ebean_intercept!!.preGetter(4)
        if (!::symbolsPrimaryExchanges.isInitialized) {
            this.symbolsPrimaryExchanges = BeanList()
            _ebean_intercept!!.initialisedMany(4)
        }
        return symbolsPrimaryExchanges
    }

    protected fun _ebean_set_symbolsPrimaryExchanges(newValue: MutableList<SymbolDB>) {
        _ebean_intercept!!.preSetterMany(false, 4, _ebean_getni_symbolsPrimaryExchanges(), newValue)
        symbolsPrimaryExchanges = newValue
    }

    protected fun _ebean_setni_symbolsPrimaryExchanges(newValue: MutableList<SymbolDB>) {
        symbolsPrimaryExchanges = newValue
        _ebean_intercept!!.setLoadedProperty(4)
    }

    /**
     * Positions 3 and 4 give null for lists not yet set, unlike _ebean_getFieldIntercept, which
     * creates them.
     */
    override fun _ebean_getField(nr: Int): Any? {
        return when (nr) {
            0 -> this.id
            1 -> this.version
            2 -> this.genericContainer
            3 -> this._ebean_getni_symbols()
            4 -> this._ebean_getni_symbolsPrimaryExchanges()
            else -> throw RuntimeException("Invalid index $nr")
        }
    }

    override fun _ebean_getFieldIntercept(nr: Int): Any? {
        return when (nr) {
            0 -> this._ebean_get_id()
            1 -> this._ebean_get_version()
            2 -> this._ebean_get_genericContainer()
            3 -> this._ebean_get_symbols()
            4 -> this._ebean_get_symbolsPrimaryExchanges()
            else -> throw RuntimeException("Invalid index $nr")
        }
    }

    /**
     * The list casts check only that the value is a MutableList, because element types are erased.
     * Null fails at every position except 2.
     */
    override fun _ebean_setField(nr: Int, value: Any?) {
        when (nr) {
            0 -> this._ebean_setni_id(value as Long)
            1 -> this._ebean_setni_version(value as Long)
            2 -> this._ebean_setni_genericContainer(value as GenericContainerDB?)
            3 -> this._ebean_setni_symbols(value as MutableList<ExchangeSymbolDB>)
            4 -> this._ebean_setni_symbolsPrimaryExchanges(value as MutableList<SymbolDB>)
            else -> throw RuntimeException("Invalid index $nr")
        }
    }

    /**
     * Same casts as _ebean_setField, but writes go through the intercepted setters, which report
     * old and new values.
     */
    override fun _ebean_setFieldIntercept(nr: Int, value: Any?) {
        when (nr) {
            0 -> this._ebean_set_id(value as Long)
            1 -> this._ebean_set_version(value as Long)
            2 -> this._ebean_set_genericContainer(value as GenericContainerDB?)
            3 -> this._ebean_set_symbols(value as MutableList<ExchangeSymbolDB>)
            4 -> this._ebean_set_symbolsPrimaryExchanges(value as MutableList<SymbolDB>)
            else -> throw RuntimeException("Invalid index $nr")
        }
    }

    /**
     * No embedded properties exist, so this is a no-op and the next method is a constant false.
     */
    override fun _ebean_setEmbeddedLoaded() {}
    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    /**
     * New read-write instance with its own random id.
     */
    override fun _ebean_newInstance(): Any {
        return ExchangeDB()
    }

    /**
     * Skips the no-argument constructor, leaving id 0, both lists unset and a read-only intercept.
     */
    protected constructor(ignore: EntityBean?) {
        this._ebean_intercept = InterceptReadOnly(this)
    }

    override fun _ebean_newInstanceReadOnly(): Any {
        return ExchangeDB(null)
    }

    /**
     * Fills a new ToStringBuilder through toString(sb) and returns its text.
     */
    override fun toString(): String {
        return ToStringBuilder().let {
            this.toString(it)
            it.toString()
        }
    }

    /**
     * Raw reads only, so printing makes no intercept call and unset lists print as null.
     */
    override fun toString(sb: ToStringBuilder) {
        sb.apply {
            start(this@ExchangeDB)
            add("id", this@ExchangeDB.id)
            add("version", version)
            add("genericContainer", genericContainer)
            add("symbols", _ebean_getni_symbols())
            add("symbolsPrimaryExchanges", _ebean_getni_symbolsPrimaryExchanges())
            end()
        }
    }
}
