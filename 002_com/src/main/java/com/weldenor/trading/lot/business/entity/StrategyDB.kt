/*
 * Maps one row of the strategy table: a name, an optional description and ident, an archived flag,
 * its trades, an optional generic container and the owning user through user_id. Every property
 * read or write can go through an Ebean intercept that records loaded and changed properties by
 * index, or skip it through the _ebean_getni_/_ebean_setni_ methods. The nine positions in
 * _ebean_props drive _ebean_getField, _ebean_setField and their intercepting forms. Instances from
 * the public constructor get a random id, and equality and hashing use only that id.
 */
package com.weldenor.trading.lot.business.entity

import io.ebean.DB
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
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.random.Random

@Entity
@Table(name = "strategy")
class StrategyDB : EntityBean {
    /**
     * Primary key; the public constructor replaces the 0 with a random Long, and the read-only
     * constructor leaves it at 0.
     */
    @Id
    private var id: Long = 0L

    /**
     * Optimistic-lock version. _ebean_setni_version lets a value arrive without being counted as a
     * change.
     */
    @Version
    private var version: Long = 0L

    /**
     * Marked non-null for Ebean, but the Kotlin field starts as null. A new strategy therefore
     * needs setName before it is stored, and getName throws until then.
     */
    @io.ebean.annotation.NotNull
    @JvmField
    var name: String? = null
    /**
     * description and ident carry no mapping annotations, and their getters return null rather
     * than throwing.
     */
    private var description: String? = null
    private var ident: String? = null

    /**
     * TradeDB's strategy property owns this link. The list is created as an empty BeanList on the
     * first intercepting read.
     */
    @OneToMany(mappedBy = "strategy")
    @JvmField
    var trades: MutableList<TradeDB>? = null
    /**
     * Primitive flag defaulting to false, so a new strategy starts unarchived, and index 6 in the
     * setField methods rejects null.
     */
    private var archived: Boolean = false

    /**
     * Inverse one-to-one: GenericContainerDB's strategy property owns the link. Unlike trades and
     * user, null here passes straight through getGenericContainer.
     */
    @OneToOne(mappedBy = "strategy")
    private var genericContainer : GenericContainerDB? = null

    /**
     * Owning side of the many-to-one: the user_id column in this table holds the key.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    @JvmField
    var user: UserDB? = null

    /**
     * Shared by all accessors; each dereferences it with !!, and both constructors install one
     * before any property access.
     */
    @JvmField
    protected var _ebean_intercept: EntityBeanIntercept? = null

    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null

    // New instances get a random id
    constructor() {
        // Must come first, since _ebean_set_id calls preSetter on this intercept.
        this._ebean_intercept = InterceptReadWrite(this as EntityBean) as EntityBeanIntercept?
        this._ebean_set_id(Random.Default.nextLong()) }

    companion object {
        /**
         * Positions run 0 id, 1 version, 2 name, 3 description, 4 ident, 5 trades, 6 archived, 7
         * genericContainer, 8 user. For example, _ebean_getPropertyName(6) returns "archived", and
         * preGetter(6) guards that same field.
         */
        @JvmField
        var _ebean_props: Array<String> = arrayOf<String>("id", "version", "name", "description", "ident", "trades", "archived", "genericContainer", "user")

        /**
         * Fetches by primary key from the default database and returns null when no strategy has
         * that id.
         */
        fun findById(id: Long): StrategyDB? {
            return DB.find(StrategyDB::class.java, id) as StrategyDB?
        }
    }

    fun getId(): Long {
        return _ebean_get_id()
    }

    fun setId(l: Long) {
        _ebean_set_id(l)
    }

    fun getVersion(): Long {
        return _ebean_get_version()
    }

    fun setVersion(l: Long) {
        _ebean_set_version(l)
    }

    /**
     * name is nullable underneath, so a strategy whose name was never set fails here with
     * UninitializedPropertyAccessException.
     */
    fun getName(): String {
        return _ebean_get_name() ?: throw UninitializedPropertyAccessException("lateinit property name has not been initialized")
    }

    fun setName(s: String) {
        _ebean_set_name(s)
    }

    fun getDescription(): String? {
        return _ebean_get_description()
    }

    fun setDescription(s: String?) {
        _ebean_set_description(s)
    }

    fun getIdent(): String? {
        return _ebean_get_ident()
    }

    fun setIdent(s: String?) {
        _ebean_set_ident(s)
    }

    /**
     * The intercepting getter turns a null list into an empty BeanList, so a new strategy returns
     * an empty list here.
     */
    fun getTrades(): MutableList<TradeDB> {
        return _ebean_get_trades() ?: throw UninitializedPropertyAccessException("lateinit property trades has not been initialized")
    }

    fun setTrades(list: MutableList<TradeDB>) {
        _ebean_set_trades(list)
    }

    fun getArchived(): Boolean {
        return _ebean_get_archived()
    }

    fun setArchived(z: Boolean) {
        _ebean_set_archived(z)
    }

    /**
     * Returns null when no container is linked, matching the optional one-to-one.
     */
    fun getGenericContainer(): GenericContainerDB? {
        return _ebean_get_genericContainer()
    }

    fun setGenericContainer(db: GenericContainerDB?) {
        _ebean_set_genericContainer(db)
    }

    /**
     * Throws when no user has been set, which is the state of a freshly constructed strategy.
     */
    fun getUser(): UserDB {
        return _ebean_get_user() ?: throw UninitializedPropertyAccessException("lateinit property user has not been initialized")
    }

    fun setUser(db: UserDB) {
        _ebean_set_user(db)
    }

    override fun _ebean_getPropertyNames(): Array<String> {
        return _ebean_props
    }

    override fun _ebean_getPropertyName(pos: Int): String {
        return _ebean_props[pos]
    }

    override fun _ebean_getIntercept(): EntityBeanIntercept? {
        return this._ebean_intercept
    }

    /**
     * Creates a read-write intercept on demand, so callers get one back even when the field is
     * null.
     */
    override fun _ebean_intercept(): EntityBeanIntercept? {
        if (this._ebean_intercept == null) {
            this._ebean_intercept = InterceptReadWrite(this as EntityBean) as EntityBeanIntercept?
        }

        return this._ebean_intercept
    }

    protected fun _ebean_get_id(): Long {
        _ebean_intercept!!.preGetId()
        return this.id
    }

    protected fun _ebean_set_id(newValue: Long) {
        // The old id is taken from the raw field with the flag false, so this setter never calls
        // the intercepting getter the way the others do.
        _ebean_intercept!!.preSetter(false, 0, this.id, newValue)
        this.id = newValue
    }

    protected fun _ebean_getni_id(): Long {
        return this.id
    }

    protected fun _ebean_setni_id(_newValue: Long) {
        this.id = _newValue
        _ebean_intercept!!.setLoadedProperty(0)
    }

    protected fun _ebean_get_version(): Long {
        _ebean_intercept!!.preGetter(1)
        return this.version
    }

    protected fun _ebean_set_version(newValue: Long) {
        // Reading the old value through _ebean_get_version runs preGetter(1) before preSetter sees
        // old and new.
        _ebean_intercept!!.preSetter(true, 1, _ebean_get_version(), newValue)
        this.version = newValue
    }

    protected fun _ebean_getni_version(): Long {
        return this.version
    }

    protected fun _ebean_setni_version(_newValue: Long) {
        this.version = _newValue
        _ebean_intercept!!.setLoadedProperty(1)
    }

    protected fun _ebean_get_name(): String? {
        _ebean_intercept!!.preGetter(2)
        return this.name
    }

    protected fun _ebean_set_name(newValue: String?) {
        // The old name is read through _ebean_get_name, so the intercept is consulted for index 2
        // before it compares old and new.
        _ebean_intercept!!.preSetter(true, 2, _ebean_get_name(), newValue)
        this.name = newValue
    }

    protected fun _ebean_getni_name(): String? {
        return this.name
    }

    protected fun _ebean_setni_name(_newValue: String?) {
        // Fills name without change tracking, then marks index 2 as loaded.
        this.name = _newValue
        _ebean_intercept!!.setLoadedProperty(2)
    }

    protected fun _ebean_get_description(): String? {
        _ebean_intercept!!.preGetter(3)
        return this.description
    }

    protected fun _ebean_set_description(newValue: String?) {
        _ebean_intercept!!.preSetter(true, 3, _ebean_get_description(), newValue)
        this.description = newValue
    }

    protected fun _ebean_getni_description(): String? {
        return this.description
    }

    protected fun _ebean_setni_description(_newValue: String?) {
        this.description = _newValue
        _ebean_intercept!!.setLoadedProperty(3)
    }

    protected fun _ebean_get_ident(): String? {
        _ebean_intercept!!.preGetter(4)
        return this.ident
    }

    protected fun _ebean_set_ident(newValue: String?) {
        _ebean_intercept!!.preSetter(true, 4, _ebean_get_ident(), newValue)
        this.ident = newValue
    }

    protected fun _ebean_getni_ident(): String? {
        return this.ident
    }

    protected fun _ebean_setni_ident(_newValue: String?) {
        this.ident = _newValue
        _ebean_intercept!!.setLoadedProperty(4)
    }

    protected fun _ebean_get_trades(): MutableList<TradeDB>? {
        _ebean_intercept!!.preGetter(5)
        // On the first read of a missing list, an empty BeanList is installed and index 5 is
        // reported through initialisedMany.
        if (this.trades == null) {
            this.trades = BeanList()
            _ebean_intercept!!.initialisedMany(5)
        }

        return this.trades
    }

    protected fun _ebean_set_trades(newValue: MutableList<TradeDB>?) {
        // The old list is taken from the raw field, without calling the intercepting getter.
        _ebean_intercept!!.preSetterMany(false, 5, this.trades, newValue)
        this.trades = newValue
    }

    protected fun _ebean_getni_trades(): MutableList<TradeDB>? {
        return this.trades
    }

    protected fun _ebean_setni_trades(_newValue: MutableList<TradeDB>?) {
        this.trades = _newValue
        _ebean_intercept!!.setLoadedProperty(5)
    }

    protected fun _ebean_get_archived(): Boolean {
        _ebean_intercept!!.preGetter(6)
        return this.archived
    }

    protected fun _ebean_set_archived(newValue: Boolean) {
        // The old flag comes through _ebean_get_archived, so preGetter(6) runs before the
        // comparison.
        _ebean_intercept!!.preSetter(true, 6, _ebean_get_archived(), newValue)
        this.archived = newValue
    }

    protected fun _ebean_getni_archived(): Boolean {
        return this.archived
    }

    protected fun _ebean_setni_archived(_newValue: Boolean) {
        this.archived = _newValue
        _ebean_intercept!!.setLoadedProperty(6)
    }

    protected fun _ebean_get_genericContainer(): GenericContainerDB? {
        _ebean_intercept!!.preGetter(7)
        return this.genericContainer
    }

    protected fun _ebean_set_genericContainer(newValue: GenericContainerDB?) {
        _ebean_intercept!!.preSetter(true, 7, _ebean_get_genericContainer(), newValue)
        this.genericContainer = newValue
    }

    protected fun _ebean_getni_genericContainer(): GenericContainerDB? {
        return this.genericContainer
    }

    protected fun _ebean_setni_genericContainer(_newValue: GenericContainerDB?) {
        this.genericContainer = _newValue
        _ebean_intercept!!.setLoadedProperty(7)
    }

    protected fun _ebean_get_user(): UserDB? {
        // preGetter(8) gives the intercept its turn before the raw user field is returned.
        _ebean_intercept!!.preGetter(8)
        return this.user
    }

    protected fun _ebean_set_user(newValue: UserDB?) {
        _ebean_intercept!!.preSetter(true, 8, _ebean_get_user(), newValue)
        this.user = newValue
    }

    protected fun _ebean_getni_user(): UserDB? {
        return this.user
    }

    protected fun _ebean_setni_user(_newValue: UserDB?) {
        this.user = _newValue
        _ebean_intercept!!.setLoadedProperty(8)
    }

    /**
     * Raw reads by index with no intercept call. For example, index 7 returns the genericContainer
     * field as it is, null included.
     */
    override fun _ebean_getField(index: Int): Any? {
        when (index) {
            0 -> {
                return this.id
            }
            1 -> {
                return this.version
            }
            2 -> {
                return this.name
            }
            3 -> {
                return this.description
            }
            4 -> {
                return this.ident
            }
            5 -> {
                return this.trades
            }
            6 -> {
                return this.archived
            }
            7 -> {
                return this.genericContainer
            }
            8 -> {
                return this.user
            }
            else -> {
                throw RuntimeException("Invalid index ${index}")
            }
        }
    }

    /**
     * Same positions through the intercepting getters. For example, index 5 yields an empty
     * BeanList rather than null when no list exists.
     */
    override fun _ebean_getFieldIntercept(index: Int): Any? {
        when (index) {
            0 -> {
                return this._ebean_get_id()
            }
            1 -> {
                return this._ebean_get_version()
            }
            2 -> {
                return this._ebean_get_name()
            }
            3 -> {
                return this._ebean_get_description()
            }
            4 -> {
                return this._ebean_get_ident()
            }
            5 -> {
                return this._ebean_get_trades()
            }
            6 -> {
                return this._ebean_get_archived()
            }
            7 -> {
                return this._ebean_get_genericContainer()
            }
            8 -> {
                return this._ebean_get_user()
            }
            else -> {
                throw RuntimeException("Invalid index ${index}")
            }
        }
    }

    /**
     * Fills properties by index without dirty tracking. Indexes 0, 1 and 6 need non-null values
     * because of the casts to Long and Boolean.
     */
    override fun _ebean_setField(index: Int, o: Any?) {
        when (index) {
            0 -> {
                this._ebean_setni_id(o as Long)
                return
            }
            1 -> {
                this._ebean_setni_version(o as Long)
                return
            }
            2 -> {
                this._ebean_setni_name(o as String?)
                return
            }
            3 -> {
                this._ebean_setni_description(o as String?)
                return
            }
            4 -> {
                this._ebean_setni_ident(o as String?)
                return
            }
            5 -> {
                this._ebean_setni_trades(o as MutableList<TradeDB>?)
                return
            }
            6 -> {
                this._ebean_setni_archived(o as Boolean)
                return
            }
            7 -> {
                this._ebean_setni_genericContainer(o as GenericContainerDB?)
                return
            }
            8 -> {
                this._ebean_setni_user(o as UserDB?)
                return
            }
            else -> throw RuntimeException("Invalid index ${index}")
        }
    }

    /**
     * Tracked variant: each branch calls the matching _ebean_set_ method, so the change passes
     * through preSetter or preSetterMany.
     */
    override fun _ebean_setFieldIntercept(index: Int, o: Any?) {
        when (index) {
            0 -> {
                this._ebean_set_id(o as Long)
                return
            }
            1 -> {
                this._ebean_set_version(o as Long)
                return
            }
            2 -> {
                this._ebean_set_name(o as String?)
                return
            }
            3 -> {
                this._ebean_set_description(o as String?)
                return
            }
            4 -> {
                this._ebean_set_ident(o as String?)
                return
            }
            5 -> {
                this._ebean_set_trades(o as MutableList<TradeDB>?)
                return
            }
            6 -> {
                this._ebean_set_archived(o as Boolean)
                return
            }
            7 -> {
                this._ebean_set_genericContainer(o as GenericContainerDB?)
                return
            }
            8 -> {
                this._ebean_set_user(o as UserDB?)
                return
            }
            else -> throw RuntimeException("Invalid index ${index}")
        }
    }

    /**
     * The strategy maps no embedded properties, so this does nothing, and the next method reports
     * false.
     */
    override fun _ebean_setEmbeddedLoaded() {
    }

    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    /**
     * Built with the public constructor, so each instance made this way gets a new random id.
     */
    override fun _ebean_newInstance(): Any {
        return StrategyDB()
    }

    /**
     * Installs InterceptReadOnly and assigns no id. The argument serves only to select this
     * constructor.
     */
    protected constructor(_ebean_read: EntityBean?){
        this._ebean_intercept = InterceptReadOnly(this as EntityBean) as EntityBeanIntercept?
    }

    override fun _ebean_newInstanceReadOnly(): Any {
        // Passing null routes to the protected read-only constructor.
        return StrategyDB(null)
    }

    override fun toString(): String {
        val builder = ToStringBuilder()
        toString(builder)
        return builder.toString()
    }

    /**
     * Prints raw fields, so no preGetter runs. The user and trades entries show whatever the
     * fields hold at that moment.
     */
    override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("id", this.id)
        sb.add("name", this.name)
        sb.add("description", this.description)
        sb.add("ident", this.ident)
        sb.add("archived", this.archived)
        sb.add("version", this.version)
        sb.add("genericContainer", this.genericContainer)
        sb.add("user", this.user)
        sb.add("trades", this.trades)
        sb.end()
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact runtime class must match, so subclasses never compare equal to StrategyDB.
        if (javaClass != other?.javaClass) return false

        other as StrategyDB

        // Both ids are read through preGetId. Two instances with the same id are equal whatever
        // their other fields hold.
        return _ebean_get_id() == other._ebean_get_id()
    }

    override fun hashCode(): Int {
        // The hash derives from id alone, so keep id fixed while the strategy sits in a hash-based
        // collection.
        return _ebean_get_id().hashCode()
    }

}
