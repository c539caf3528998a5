/*
 * Maps a persisted list of symbols to the symbol_list table as an Ebean entity bean, tied to one
 * owning UserDB and holding its SymbolListItemDB entries. Each public property delegates to a
 * _ebean_get_/_ebean_set_ pair that notifies the shared EntityBeanIntercept before touching the
 * backing field, so Ebean can lazy-load and track changes. The _ebean_getni_/_ebean_setni_ pairs
 * and the index-based field accessors let Ebean read and fill fields directly, using the positions
 * in _ebean_props. Every constructor installs the intercept first, since all getters and setters
 * dereference it.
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
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.random.Random

@Entity
@Table(name = "symbol_list")
public class SymbolListDB : io.ebean.bean.EntityBean {

    /**
     * Primary key; the no-argument constructor fills it with Random.nextLong(), so a new list
     * already carries an id before it is saved, and equals and hashCode rely on it.
     */
    @Id
    private var _id: Long = 0

    @Version
    private var _version: Long = 0

    /**
     * Public JVM field; assigning it directly skips the intercept, so the change is not tracked,
     * which is why callers go through the caption property.
     */
    @JvmField
    public var _caption: String? = null

    
    /**
     * Ordering value with no mapping annotation; new lists start at Int.MIN_VALUE until a caller
     * assigns a position.
     */
    private var _position: Int = 0

    /**
     * Inverse side of the relation: mappedBy = "list" means SymbolListItemDB.list owns the list_id
     * foreign key, so adding an item here without setting that item's list does not link it in the
     * database.
     */
    @OneToMany(mappedBy = "list")
    @JvmField
    public var _symbole: MutableList<SymbolListItemDB>? = null

    /**
     * Owning user, stored through the user_id foreign key column.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    @JvmField
    public var _user: UserDB? = null
    
    /**
     * Installs a read-write intercept before anything else because the two setters that follow
     * call preSetter on it; a new bean thus has id and position set through tracked writes.
     */
    constructor() {
        _ebean_intercept = InterceptReadWrite(this)
        _ebean_set_id(Random.nextLong())
        _ebean_set_position(Int.MIN_VALUE)
    }

    /**
     * Runs the no-argument constructor first so the intercept, id and position exist, then assigns
     * the user through the intercepting setter.
     */
    constructor(user: UserDB) : this() {
        this.user = user
    }

    open var id: Long
        get() = _ebean_get_id()
        set(_value) { _ebean_set_id(_value) }

    open var version: Long
        get() = _ebean_get_version()
        set(_value) { _ebean_set_version(_value) }

    /**
     * Exposes the nullable field as non-null: reading caption before any assignment throws
     * UninitializedPropertyAccessException, imitating lateinit.
     */
    open var caption: String
        get() = _ebean_get_caption() ?: throw UninitializedPropertyAccessException("lateinit property caption has not been initialized")
        set(_value) { _ebean_set_caption(_value) }

    open var position: Int
        get() = _ebean_get_position()
        set(_value) { _ebean_set_position(_value) }

    /**
     * Reading symbole on a list with no items yields the empty BeanList that _ebean_get_symbole
     * creates in place of null.
     */
    open var symbole: MutableList<SymbolListItemDB>
        get() = _ebean_get_symbole() ?: throw UninitializedPropertyAccessException("lateinit property symbole has not been initialized")
        set(_value) { _ebean_set_symbole(_value) }

    /**
     * Throws UninitializedPropertyAccessException when no user has been set, as after the
     * no-argument constructor alone.
     */
    open var user: UserDB
        get() = _ebean_get_user() ?: throw UninitializedPropertyAccessException("lateinit property user has not been initialized")
        set(_value) { _ebean_set_user(_value) }
    
    /**
     * Lists are equal when they have the same id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so an instance of a subclass never equals a SymbolListDB even with
        // the same id.
        if (javaClass != other?.javaClass) return false
        other as SymbolListDB
        // Reads both ids through the intercepting getter; two freshly built lists compare equal
        // only if their random ids coincide.
        return _ebean_get_id() == other._ebean_get_id()
    }
    
    /**
     * Hash code derived from the id.
     */
    override fun hashCode(): Int = _ebean_get_id().hashCode()
    

// ===== ebean Enhanced Methods ===============

    public override fun _ebean_getPropertyNames(): Array<String> = _ebean_props
    /**
     * pos must be 0..5; anything else throws ArrayIndexOutOfBoundsException.
     */
    public override fun _ebean_getPropertyName(pos: Int): String  {return _ebean_props[pos]}
    /**
     * Returns the field as is; reading it while unassigned throws
     * UninitializedPropertyAccessException, unlike _ebean_intercept(), which creates one.
     */
    public override fun _ebean_getIntercept() : EntityBeanIntercept = _ebean_intercept;
    

    /**
     * Creates a read-write intercept on demand when the lateinit field is still unset, then
     * returns it.
     */
    public override fun _ebean_intercept(): EntityBeanIntercept { 
        if (!::_ebean_intercept.isInitialized) {
            _ebean_intercept = InterceptReadWrite(this)
        }
        return _ebean_intercept 
    }
    protected lateinit var _ebean_intercept: EntityBeanIntercept
    
    /**
     * Marked JVM-transient, so it is left out of Java serialization.
     */
    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null
    
    protected open fun _ebean_get_id(): Long {
        _ebean_intercept.preGetId()
        return _id
    }
    protected fun _ebean_set_id(newValue: Long) {
        // Passes the raw _id as old value and false as the first flag, whereas the other setters
        // read the old value through their getter and pass true.
        _ebean_intercept.preSetter(false, 0, _id, newValue)
        _id = newValue;
    }
    protected fun _ebean_getni_id(): Long {
        return _id
    }
    /**
     * Writes without preSetter and then marks index 0 as loaded; _ebean_setField uses these setni
     * methods to fill a bean.
     */
    protected fun _ebean_setni_id(_newValue: Long) {
        _id = _newValue;
        _ebean_intercept.setLoadedProperty(0);
    }

    protected open fun _ebean_get_version(): Long {
        _ebean_intercept.preGetter(1)
        return _version
    }
    protected fun _ebean_set_version(newValue: Long) {
        // Old value comes from _ebean_get_version, so preGetter(1) runs before preSetter receives
        // old and new values.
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

    protected open fun _ebean_get_caption(): String? {
        _ebean_intercept.preGetter(2)
        return _caption
    }
    protected fun _ebean_set_caption(newValue: String?) {
        _ebean_intercept.preSetter(true, 2, _ebean_get_caption(), newValue)
        _caption = newValue;
    }
    protected fun _ebean_getni_caption(): String? {
        return _caption
    }
    protected fun _ebean_setni_caption(_newValue: String?) {
        _caption = _newValue;
        _ebean_intercept.setLoadedProperty(2);
    }

    /**
     * Index 3 here, while position is index 4 in SymbolListItemDB: indices are per class and
     * follow each class's _ebean_props.
     */
    protected open fun _ebean_get_position(): Int {
        _ebean_intercept.preGetter(3)
        return _position
    }
    protected fun _ebean_set_position(newValue: Int) {
        _ebean_intercept.preSetter(true, 3, _ebean_get_position(), newValue)
        _position = newValue;
    }
    protected fun _ebean_getni_position(): Int {
        return _position
    }
    protected fun _ebean_setni_position(_newValue: Int) {
        _position = _newValue;
        _ebean_intercept.setLoadedProperty(3);
    }

    protected open fun _ebean_get_symbole(): MutableList<SymbolListItemDB>? {
        _ebean_intercept.preGetter(4) // Allow lazy loading
        // An unset collection starts as an empty bean list
        if (_symbole == null) {
            // Replaces a null collection with an empty BeanList and reports it with
            // initialisedMany(4), so callers never see null from this getter.
            _symbole = BeanList()
            _ebean_intercept.initialisedMany(4)
        }
        return _symbole
    }
    protected fun _ebean_set_symbole(newValue: MutableList<SymbolListItemDB>?) {
        // Collections use preSetterMany and pass the raw field, so the getter's empty-list
        // creation does not run before replacement.
        _ebean_intercept.preSetterMany(false, 4, _symbole, newValue)
        _symbole = newValue;
    }
    protected fun _ebean_getni_symbole(): MutableList<SymbolListItemDB>? {
        return _symbole
    }
    protected fun _ebean_setni_symbole(_newValue: MutableList<SymbolListItemDB>?) {
        _symbole = _newValue;
        _ebean_intercept.setLoadedProperty(4);
    }

    protected open fun _ebean_get_user(): UserDB? {
        _ebean_intercept.preGetter(5) // Allow lazy loading
        return _user
    }
    protected fun _ebean_set_user(newValue: UserDB?) {
        _ebean_intercept.preSetter(true, 5, _ebean_get_user(), newValue)
        _user = newValue;
    }
    protected fun _ebean_getni_user(): UserDB? {
        return _user
    }
    protected fun _ebean_setni_user(_newValue: UserDB?) {
        _user = _newValue;
        _ebean_intercept.setLoadedProperty(5);
    }
    
    
    /**
     * Ebean property names, in field index order.
     */
    public companion object {
        /**
         * Order must match every index used below: id 0, version 1, caption 2, position 3, symbole
         * 4, user 5; reordering breaks the when branches and setLoadedProperty calls.
         */
        @JvmField var _ebean_props : Array<String> = arrayOf("id","version","caption","position","symbole","user")
    }
    
    
    // override java.lang.Object.toString()
    override fun toString(): String {
        val sb = ToStringBuilder()
        this.toString(sb)
        return sb.toString()
    }

    /**
     * Appends the property values of this list to the builder.
     */
    public override fun toString(sb: ToStringBuilder) {
        
        // Reads raw fields, so printing calls no getter; an unset symbole shows as null, not as an
        // empty list.
        sb.start(this)
        sb.add("id", _id)
        sb.add("caption", _caption)
        sb.add("position", _position)
        sb.add("version", _version)
        sb.add("user", _user)
        sb.add("symbole", _symbole)
        
        
        sb.end()
    }

    // ===== Field access by property index ===============
    

    public override fun _ebean_getField(_ebean_index: Int) : Any?  {
        // Raw read by index without the intercept; an index outside 0..5 throws RuntimeException.
        when(_ebean_index) {
            0 -> return _id
            1 -> return _version
            2 -> return _caption
            3 -> return _position
            4 -> return _symbole
            5 -> return _user
            else -> throw RuntimeException("Invalid index $_ebean_index");
        }
    }

    public override fun _ebean_getFieldIntercept(_ebean_index: Int):Any?  {
        // Same indices through the intercepting getters, so index 4 returns an empty list instead
        // of null.
        when(_ebean_index) {
            0 -> return _ebean_get_id()
            1 -> return _ebean_get_version()
            2 -> return _ebean_get_caption()
            3 -> return _ebean_get_position()
            4 -> return _ebean_get_symbole()
            5 -> return _ebean_get_user()
            else -> throw RuntimeException("Invalid index $_ebean_index");
        }
    }

    @Suppress("UNCHECKED_CAST")
    public override fun _ebean_setField(_ebean_index: Int, _ebean_value:Any?) {
        // Fills fields without tracking and marks each as loaded; null at index 0, 1 or 3 fails
        // the non-null cast with NullPointerException.
        when(_ebean_index) {
            0 -> _ebean_setni_id(_ebean_value as Long)
            1 -> _ebean_setni_version(_ebean_value as Long)
            2 -> _ebean_setni_caption(_ebean_value as String?)
            3 -> _ebean_setni_position(_ebean_value as Int)
            4 -> _ebean_setni_symbole(_ebean_value as MutableList<SymbolListItemDB>?)
            5 -> _ebean_setni_user(_ebean_value as UserDB?)
            else -> throw RuntimeException("Invalid index $_ebean_index");
        }
    }

    @Suppress("UNCHECKED_CAST")
    public override fun _ebean_setFieldIntercept(_ebean_index : Int, _ebean_value:Any?) {
        // Same dispatch through the tracking setters, so changes count like ordinary property
        // writes.
        when(_ebean_index) {
            0 -> _ebean_set_id(_ebean_value as Long)
            1 -> _ebean_set_version(_ebean_value as Long)
            2 -> _ebean_set_caption(_ebean_value as String?)
            3 -> _ebean_set_position(_ebean_value as Int)
            4 -> _ebean_set_symbole(_ebean_value as MutableList<SymbolListItemDB>?)
            5 -> _ebean_set_user(_ebean_value as UserDB?)
            else -> throw RuntimeException("Invalid index $_ebean_index");
        }
    }

    /**
     * No embedded properties exist, so marking is a no-op and the dirty check always answers
     * false.
     */
    public override fun _ebean_setEmbeddedLoaded() = Unit
    public override fun _ebean_isEmbeddedNewOrDirty(): Boolean { return false }
    /**
     * Goes through the primary constructor, so each new instance gets a fresh random id and
     * position Int.MIN_VALUE.
     */
    public override fun _ebean_newInstance(): Any = SymbolListDB()
    
    // Secondary constructor used by _ebean_newInstanceReadOnly()
    protected constructor(ignore: EntityBean?) {
        // Installs a read-only intercept and skips the id and position setup, leaving both at 0.
        _ebean_intercept = InterceptReadOnly(this)
    }
    /**
     * The cast of null to EntityBean? selects the protected constructor instead of
     * SymbolListDB(user).
     */
    public override fun _ebean_newInstanceReadOnly() : Any = SymbolListDB(null as EntityBean?)
}
