/*
 * Maps one symbol entry of a list to the symbol_list_item table as an Ebean entity bean, storing
 * the symbol string, its ordering position and the SymbolListDB it belongs to. Public properties
 * route through _ebean_get_/_ebean_set_ methods that call the shared EntityBeanIntercept before
 * touching the field, while the index-based accessors and the _ebean_getni_/_ebean_setni_ pairs
 * let Ebean read and load fields directly by their _ebean_props position. The intercept must exist
 * before any accessor runs, which each constructor ensures first.
 */
package com.weldenor.trading.lot.business.entity

import io.ebean.bean.EntityBean
import io.ebean.bean.EntityBeanIntercept
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.random.Random

@Entity
@Table(name = "symbol_list_item")
public class SymbolListItemDB : io.ebean.bean.EntityBean {

    @Id
    private var _id: Long = 0

    @Version
    private var _version: Long = 0

    /**
     * Public JVM field; writing it directly bypasses change tracking, so callers use the symbol
     * property.
     */
    @JvmField
    public var _symbol: String? = null

    /**
     * Owning side of the relation: this list_id column is what links an item to its list, the
     * counterpart of the mappedBy on SymbolListDB._symbole.
     */
    @ManyToOne
    @JoinColumn(name = "list_id")
    @JvmField
    public var _list: SymbolListDB? = null
    
    /**
     * Declared after _list yet carries index 4, last in _ebean_props; indices follow that array,
     * not the field order.
     */
    private var _position: Int = 0
    
    /**
     * Intercept first, because the following setters call preSetter; a new item gets a random id
     * and position Int.MIN_VALUE, but no list, so reading list throws until one is assigned.
     */
    constructor() {
        _ebean_intercept = InterceptReadWrite(this)
        _ebean_set_id(Random.nextLong())
        _ebean_set_position(Int.MIN_VALUE)
    }

    open var id: Long
        get() = _ebean_get_id()
        set(_value) { _ebean_set_id(_value) }

    open var version: Long
        get() = _ebean_get_version()
        set(_value) { _ebean_set_version(_value) }

    /**
     * Reading symbol before assignment throws UninitializedPropertyAccessException.
     */
    open var symbol: String
        get() = _ebean_get_symbol() ?: throw UninitializedPropertyAccessException("lateinit property symbol has not been initialized")
        set(_value) { _ebean_set_symbol(_value) }

    open var list: SymbolListDB
        get() = _ebean_get_list() ?: throw UninitializedPropertyAccessException("lateinit property list has not been initialized")
        set(_value) { _ebean_set_list(_value) }

    open var position: Int
        get() = _ebean_get_position()
        set(_value) { _ebean_set_position(_value) }
    
    /**
     * Items are equal when they have the same id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class comparison first, so subclass instances never match.
        if (javaClass != other?.javaClass) return false
        other as SymbolListItemDB
        // Compares ids read through the intercepting getter.
        return _ebean_get_id() == other._ebean_get_id()
    }
    
    /**
     * Hash code derived from the id.
     */
    override fun hashCode(): Int = _ebean_get_id().hashCode()
    

// ===== ebean Enhanced Methods ===============

    public override fun _ebean_getPropertyNames(): Array<String> = _ebean_props
    public override fun _ebean_getPropertyName(pos: Int): String  {return _ebean_props[pos]}
    public override fun _ebean_getIntercept() : EntityBeanIntercept = _ebean_intercept;
    

    /**
     * Assigns a read-write intercept only if the lateinit field is still unset.
     */
    public override fun _ebean_intercept(): EntityBeanIntercept { 
        if (!::_ebean_intercept.isInitialized) {
            _ebean_intercept = InterceptReadWrite(this)
        }
        return _ebean_intercept 
    }
    protected lateinit var _ebean_intercept: EntityBeanIntercept
    
    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null
    
    protected open fun _ebean_get_id(): Long {
        _ebean_intercept.preGetId()
        return _id
    }
    protected fun _ebean_set_id(newValue: Long) {
        // Hands the raw _id as old value and false as the first flag; the other setters read the
        // old value through their getter and pass true.
        _ebean_intercept.preSetter(false, 0, _id, newValue)
        _id = newValue;
    }
    protected fun _ebean_getni_id(): Long {
        return _id
    }
    protected fun _ebean_setni_id(_newValue: Long) {
        _id = _newValue;
        _ebean_intercept.setLoadedProperty(0);
    }

    protected open fun _ebean_get_version(): Long {
        _ebean_intercept.preGetter(1)
        return _version
    }
    protected fun _ebean_set_version(newValue: Long) {
        _ebean_intercept.preSetter(true, 1, _ebean_get_version(), newValue)
        _version = newValue;
    }
    protected fun _ebean_getni_version(): Long {
        return _version
    }
    protected fun _ebean_setni_version(_newValue: Long) {
        _version = _newValue;
        _ebean_intercept.setLoadedProperty(1);
    }

    protected open fun _ebean_get_symbol(): String? {
        _ebean_intercept.preGetter(2)
        return _symbol
    }
    protected fun _ebean_set_symbol(newValue: String?) {
        _ebean_intercept.preSetter(true, 2, _ebean_get_symbol(), newValue)
        _symbol = newValue;
    }
    protected fun _ebean_getni_symbol(): String? {
        return _symbol
    }
    /**
     * Writes without preSetter, then marks index 2 as loaded, which is how _ebean_setField fills a
     * bean.
     */
    protected fun _ebean_setni_symbol(_newValue: String?) {
        _symbol = _newValue;
        _ebean_intercept.setLoadedProperty(2);
    }

    protected open fun _ebean_get_list(): SymbolListDB? {
        _ebean_intercept.preGetter(3) // Allow lazy loading
        return _list
    }
    protected fun _ebean_set_list(newValue: SymbolListDB?) {
        // Old value comes from _ebean_get_list, so preGetter(3) runs first; setting the list here
        // does not add the item to that list's symbole collection.
        _ebean_intercept.preSetter(true, 3, _ebean_get_list(), newValue)
        _list = newValue;
    }
    protected fun _ebean_getni_list(): SymbolListDB? {
        return _list
    }
    protected fun _ebean_setni_list(_newValue: SymbolListDB?) {
        _list = _newValue;
        _ebean_intercept.setLoadedProperty(3);
    }

    protected open fun _ebean_get_position(): Int {
        _ebean_intercept.preGetter(4)
        return _position
    }
    protected fun _ebean_set_position(newValue: Int) {
        _ebean_intercept.preSetter(true, 4, _ebean_get_position(), newValue)
        _position = newValue;
    }
    protected fun _ebean_getni_position(): Int {
        return _position
    }
    protected fun _ebean_setni_position(_newValue: Int) {
        _position = _newValue;
        _ebean_intercept.setLoadedProperty(4);
    }
    
    
    /**
     * Ebean property names, in field index order.
     */
    public companion object {
        /**
         * Index order: id 0, version 1, symbol 2, list 3, position 4; every accessor and when
         * branch depends on it.
         */
        @JvmField var _ebean_props : Array<String> = arrayOf("id","version","symbol","list","position")
    }
    
    
    // override java.lang.Object.toString()
    override fun toString(): String {
        val sb = ToStringBuilder()
        this.toString(sb)
        return sb.toString()
    }

    /**
     * Appends the property values of this item to the builder.
     */
    public override fun toString(sb: ToStringBuilder) {
        
        // Uses raw fields, so printing calls no intercepting getter.
        sb.start(this)
        sb.add("id", _id)
        sb.add("symbol", _symbol)
        sb.add("position", _position)
        sb.add("version", _version)
        sb.add("list", _list)
        
        sb.end()
    }

    // ===== Field access by property index ===============
    

    public override fun _ebean_getField(_ebean_index: Int) : Any?  {
        // An index outside 0..4 throws RuntimeException; index 3 returns the raw list reference,
        // possibly null.
        when(_ebean_index) {
            0 -> return _id
            1 -> return _version
            2 -> return _symbol
            3 -> return _list
            4 -> return _position
            else -> throw RuntimeException("Invalid index $_ebean_index");
        }
    }

    public override fun _ebean_getFieldIntercept(_ebean_index: Int):Any?  {
        // Same indices through the intercepting getters, so preGetter runs for each read.
        when(_ebean_index) {
            0 -> return _ebean_get_id()
            1 -> return _ebean_get_version()
            2 -> return _ebean_get_symbol()
            3 -> return _ebean_get_list()
            4 -> return _ebean_get_position()
            else -> throw RuntimeException("Invalid index $_ebean_index");
        }
    }

    /**
     * Loads values without tracking; null for index 0, 1 or 4 fails the non-null cast with
     * NullPointerException.
     */
    public override fun _ebean_setField(_ebean_index: Int, _ebean_value:Any?) {
        when(_ebean_index) {
            0 -> _ebean_setni_id(_ebean_value as Long)
            1 -> _ebean_setni_version(_ebean_value as Long)
            2 -> _ebean_setni_symbol(_ebean_value as String?)
            3 -> _ebean_setni_list(_ebean_value as SymbolListDB?)
            4 -> _ebean_setni_position(_ebean_value as Int)
            else -> throw RuntimeException("Invalid index $_ebean_index");
        }
    }

    /**
     * Goes through the tracking setters; a value of the wrong type throws ClassCastException.
     */
    public override fun _ebean_setFieldIntercept(_ebean_index : Int, _ebean_value:Any?) {
        when(_ebean_index) {
            0 -> _ebean_set_id(_ebean_value as Long)
            1 -> _ebean_set_version(_ebean_value as Long)
            2 -> _ebean_set_symbol(_ebean_value as String?)
            3 -> _ebean_set_list(_ebean_value as SymbolListDB?)
            4 -> _ebean_set_position(_ebean_value as Int)
            else -> throw RuntimeException("Invalid index $_ebean_index");
        }
    }

    /**
     * No embedded properties, so there is nothing to mark or check.
     */
    public override fun _ebean_setEmbeddedLoaded() = Unit
    public override fun _ebean_isEmbeddedNewOrDirty(): Boolean { return false }
    /**
     * Via the primary constructor: fresh random id and position Int.MIN_VALUE.
     */
    public override fun _ebean_newInstance(): Any = SymbolListItemDB()
    
    // Secondary constructor used by _ebean_newInstanceReadOnly()
    protected constructor(ignore: EntityBean?) {
        // Read-only intercept; id and position stay 0 because the primary constructor is not
        // called.
        _ebean_intercept = InterceptReadOnly(this)
    }
    /**
     * Passing null selects the protected EntityBean? overload, the only one-argument constructor
     * here.
     */
    public override fun _ebean_newInstanceReadOnly() : Any = SymbolListItemDB(null)
}
