/*
 * Maps a row of the part table to an entity whose property reads and writes pass through an
 * EntityBeanIntercept, which tracks which properties are loaded and which have changed. Each
 * property has a fixed index, matching its place in _ebean_props. Access comes in three forms: the
 * public get/set methods route through the intercepting _ebean_get_/_ebean_set_ methods; the raw
 * _ebean_getni_/_ebean_setni_ methods skip tracking and only mark a property loaded; and the index
 * switches let the persistence layer reach any property by number. A part belongs to one trade
 * through trade_id and lists the executions that point back to it, and its identity is the UUID
 * set at construction.
 */
package com.weldenor.trading.lot.business.entity

import io.ebean.annotation.NotNull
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

import java.lang.reflect.Field

import kotlin.uuid.Uuid

@Entity
@Table(name="part")
public class PartDB : EntityBean {

    /**
     * Property index 0, and the identity that equals and hashCode use; the public constructor
     * fills it with a random UUID, so a part has one before it is ever saved.
     */
    @NotNull
    @Id
    private var uuid: kotlin.uuid.Uuid? = null

    @Version
    private var version: Long = 0

    /**
     * Index 2, and the only property with intercepting property accessors, so the name helpers
     * below must avoid this.name wherever interception is unwanted.
     */
    @NotNull
    public var name: String? = null
        // Callers read and write name as a property: both go through the interception, so a change
        // is marked dirty and saved, and an unloaded value is fetched. Raw access goes through
        // NAME_FIELD; the JVM names keep clear of getName/setName below.
        @JvmName("_ebean_prop_getName") get() {
            _ebean_intercept!!.preGetter(2)
            return field
        }
        @JvmName("_ebean_prop_setName") set(value) {
            // Reading name here runs the getter, so preGetter(2) fires before the old value is
            // handed to preSetter.
            _ebean_intercept!!.preSetter(true, 2, name, value)
            field = value
        }

    private var description: String? = null

    /**
     * Index 4, joined on trade_id; getTrade throws if the trade is still null after interception.
     */
    @JoinColumn(name="trade_id")
    @ManyToOne
    @JvmField
    public var trade: TradeDB? = null

    /**
     * Index 5, the inverse side of ExecutionDB.part; it stays null until it is first read through
     * _ebean_get_executions.
     */
    @OneToMany(mappedBy = "part")
    @JvmField
    public var executions: MutableList<ExecutionDB>? = null

    companion object {
        /** Raw access to the name field, whose property accessors intercept. */
        private val NAME_FIELD: Field = PartDB::class.java.getDeclaredField("name").apply { isAccessible = true }

        /**
         * Property names by index; every index switch and every preGetter/preSetter number in this
         * class must follow this order, e.g. 4 is "trade".
         */
        @JvmField
        val _ebean_props: Array<out String> = arrayOf<String>("uuid", "version", "name", "description", "trade", "executions")
    }
    /**
     * Holds the per-index loaded and dirty state; every intercepted accessor dereferences it with
     * !!, so a constructor must set it before any such call.
     */
    protected var _ebean_intercept: EntityBeanIntercept? = null
    @Transient
    protected var _ebean_identity: Any? = null

    /**
     * The intercept is created first because _ebean_set_uuid dereferences it.
     */
    public constructor() {
        this._ebean_intercept = InterceptReadWrite(this)
        this._ebean_set_uuid(Uuid.random())
    }

    public fun getUuid(): kotlin.uuid.Uuid {
        return this._ebean_get_uuid()!!
    }

    public fun setUuid(uuid: kotlin.uuid.Uuid) {
        this._ebean_set_uuid(uuid)
    }

    public fun getVersion(): Long {
        return this._ebean_get_version()
    }

    public fun setVersion(l: Long) {
        this._ebean_set_version(l)
    }

    /**
     * A name that is still null after interception throws UninitializedPropertyAccessException, as
     * a lateinit property would.
     */
    public fun getName(): String {
        return this._ebean_get_name()
            ?: throw UninitializedPropertyAccessException("lateinit property name has not been initialized")
    }

    public fun setName(s: String) {
        this._ebean_set_name(s)
    }

    public fun getDescription(): String? {
        return this._ebean_get_description()
    }

    public fun setDescription(s: String?) {
        this._ebean_set_description(s)
    }

    public fun getTrade(): TradeDB {
        return this._ebean_get_trade()
            ?: throw UninitializedPropertyAccessException("lateinit property trade has not been initialized")
    }

    public fun setTrade(db: TradeDB) {
        this._ebean_set_trade(db)
    }

    /**
     * The intercepted getter replaces a null list with an empty BeanList, so a new part gets an
     * empty list here.
     */
    public fun getExecutions(): MutableList<ExecutionDB> {
        return this._ebean_get_executions()
            ?: throw UninitializedPropertyAccessException("lateinit property executions has not been initialized")
    }

    public fun setExecutions(list: MutableList<ExecutionDB>) {
        this._ebean_set_executions(list)
    }

    /**
     * Only another instance of exactly the same runtime class with the same UUID is equal; a
     * subclass instance never is.
     */
    public override fun equals(other: Any?): Boolean {
        if(this === other) {
            return true
        } else if(javaClass !== other?.javaClass) {
            return false
        } else {
            other as PartDB
            return this._ebean_get_uuid() == other._ebean_get_uuid()
        }
    }

    /**
     * Requires a non-null UUID: the public constructor sets one, but the read-only constructor
     * leaves it null until index 0 is set.
     */
    public override fun hashCode(): Int {
        return this._ebean_get_uuid()!!.hashCode()
    }

    public override fun _ebean_getPropertyNames(): Array<out String> {
        return _ebean_props
    }

    public override fun _ebean_getPropertyName(pos: Int): String {
        return _ebean_props[pos]
    }

    public override fun _ebean_getIntercept(): EntityBeanIntercept? {
        return this._ebean_intercept
    }

    /**
     * Unlike _ebean_getIntercept, this creates a read-write intercept when none exists, so its
     * result is never null.
     */
    public override fun _ebean_intercept(): EntityBeanIntercept {
        if(this._ebean_intercept == null) {
            this._ebean_intercept = InterceptReadWrite(this)
        }

        return this._ebean_intercept as EntityBeanIntercept
    }

    protected fun _ebean_get_uuid(): kotlin.uuid.Uuid? {
        this._ebean_intercept!!.preGetId()
        return this.uuid
    }

    /**
     * The old value comes from the raw field, and preSetter gets false here, whereas version,
     * name, description and trade pass true.
     */
    protected fun _ebean_set_uuid(newValue: kotlin.uuid.Uuid?) {
        this._ebean_intercept!!.preSetter(false, 0, this.uuid, newValue)
        this.uuid = newValue
    }

    protected fun _ebean_getni_uuid(): kotlin.uuid.Uuid? {
        return this.uuid
    }

    /**
     * Each raw setter stores the value and only marks its index loaded, so it never records a
     * change.
     */
    protected fun _ebean_setni_uuid(_newValue: kotlin.uuid.Uuid?) {
        this.uuid = _newValue
        this._ebean_intercept!!.setLoadedProperty(0)
    }

    protected fun _ebean_get_version(): Long {
        this._ebean_intercept!!.preGetter(1)
        return this.version
    }

    /**
     * The old value comes from the intercepted getter, so preGetter(1) runs before preSetter;
     * description and trade follow the same pattern.
     */
    protected fun _ebean_set_version(newValue: Long) {
        this._ebean_intercept!!.preSetter(true, 1, this._ebean_get_version(), newValue)
        this.version = newValue
    }

    protected fun _ebean_getni_version(): Long {
        return this.version
    }

    protected fun _ebean_setni_version(_newValue: Long) {
        this.version = _newValue
        this._ebean_intercept!!.setLoadedProperty(1)
    }

    // The property accessors of name intercept; these two pass the interception on to them.
    protected fun _ebean_get_name(): String? {
        return this.name
    }

    protected fun _ebean_set_name(newValue: String?) {
        this.name = newValue
    }

    /**
     * Reads the backing field through reflection, because this.name would run the intercepting
     * getter.
     */
    protected fun _ebean_getni_name(): String? {
        return NAME_FIELD.get(this) as String?
    }

    /**
     * The write goes through reflection for the same reason, so preSetter is skipped and only the
     * loaded mark is set.
     */
    protected fun _ebean_setni_name(_newValue: String?) {
        NAME_FIELD.set(this, _newValue)
        this._ebean_intercept!!.setLoadedProperty(2)
    }

    protected fun _ebean_get_description(): String? {
        this._ebean_intercept!!.preGetter(3)
        return this.description
    }

    protected fun _ebean_set_description(newValue: String?) {
        this._ebean_intercept!!.preSetter(true, 3, this._ebean_get_description(), newValue)
        this.description = newValue
    }

    protected fun _ebean_getni_description(): String? {
        return this.description
    }

    protected fun _ebean_setni_description(_newValue: String?) {
        this.description = _newValue
        this._ebean_intercept!!.setLoadedProperty(3)
    }

    protected fun _ebean_get_trade(): TradeDB? {
        this._ebean_intercept!!.preGetter(4)
        return this.trade
    }

    protected fun _ebean_set_trade(newValue: TradeDB?) {
        this._ebean_intercept!!.preSetter(true, 4, this._ebean_get_trade(), newValue)
        this.trade = newValue
    }

    protected fun _ebean_getni_trade(): TradeDB? {
        return this.trade
    }

    protected fun _ebean_setni_trade(_newValue: TradeDB?) {
        this.trade = _newValue
        this._ebean_intercept!!.setLoadedProperty(4)
    }

    /**
     * The result is never null: a missing list becomes an empty BeanList, and initialisedMany(5)
     * is reported to the intercept.
     */
    protected fun _ebean_get_executions(): MutableList<ExecutionDB>? {
        this._ebean_intercept!!.preGetter(5)
        if(this.executions == null) {
            this.executions = BeanList()
            this._ebean_intercept!!.initialisedMany(5)
        }

        return this.executions
    }

    /**
     * The collection uses preSetterMany, and the raw current list is the old value, so no empty
     * BeanList is created just to be replaced.
     */
    protected fun _ebean_set_executions(newValue: MutableList<ExecutionDB>?) {
        this._ebean_intercept!!.preSetterMany(false, 5, this.executions, newValue)
        this.executions = newValue
    }

    protected fun _ebean_getni_executions(): MutableList<ExecutionDB>? {
        return this.executions
    }

    protected fun _ebean_setni_executions(_newValue: MutableList<ExecutionDB>?) {
        this.executions = _newValue
        this._ebean_intercept!!.setLoadedProperty(5)
    }

    /**
     * Raw read by index; name at index 2 still needs reflection, so it goes through
     * _ebean_getni_name.
     */
    public override fun _ebean_getField(index: Int): Any? {
        return when(index) {
            0 -> this.uuid
            1 -> this.version
            2 -> this._ebean_getni_name()
            3 -> this.description
            4 -> this.trade
            5 -> this.executions
            else -> throw RuntimeException("Invalid index " + index)
        }
    }

    public override fun _ebean_getFieldIntercept(index: Int): Any? {
        return when(index) {
            0 -> this._ebean_get_uuid()
            1 -> this._ebean_get_version()
            2 -> this._ebean_get_name()
            3 -> this._ebean_get_description()
            4 -> this._ebean_get_trade()
            5 -> this._ebean_get_executions()
            else -> throw RuntimeException("Invalid index " + index)
        }
    }

    /**
     * Raw write by index; the value must fit the cast for its index, e.g. a Long for 1, or a
     * ClassCastException follows.
     */
    public override fun _ebean_setField(index: Int, o: Any?) {
        when(index) {
            0 -> this._ebean_setni_uuid(o as kotlin.uuid.Uuid?)
            1 -> this._ebean_setni_version(o as Long)
            2 -> this._ebean_setni_name(o as String?)
            3 -> this._ebean_setni_description(o as String?)
            4 -> this._ebean_setni_trade(o as TradeDB?)
            5 -> this._ebean_setni_executions(o as MutableList<ExecutionDB>?)
            else -> throw RuntimeException("Invalid index " + index)
        }
    }

    public override fun _ebean_setFieldIntercept(index: Int, o: Any?) {
        when(index) {
            0 -> this._ebean_set_uuid(o as kotlin.uuid.Uuid?)
            1 -> this._ebean_set_version(o as Long)
            2 -> this._ebean_set_name(o as String?)
            3 -> this._ebean_set_description(o as String?)
            4 -> this._ebean_set_trade(o as TradeDB?)
            5 -> this._ebean_set_executions(o as MutableList<ExecutionDB>?)
            else -> throw RuntimeException("Invalid index " + index)
        }
    }

    /**
     * No embedded properties are declared here, so there is nothing to mark and the check always
     * answers false.
     */
    public override fun _ebean_setEmbeddedLoaded() {
    }

    public override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    public override fun _ebean_newInstance(): Any? {
        return PartDB()
    }

    /**
     * Builds a read-only instance without a UUID; the parameter only tells this constructor apart
     * from the public one.
     */
    protected constructor(ignore: EntityBean?) {
        this._ebean_intercept = InterceptReadOnly(this)
    }

    public override fun _ebean_newInstanceReadOnly(): Any? {
        return PartDB(null as EntityBean?)
    }

    public override fun toString(): String {
        val builder = ToStringBuilder()
        this.toString(builder)
        return builder.toString()
    }

    /**
     * Uses only raw values, so printing never triggers preGetter; version is listed after
     * description, not in index order.
     */
    public override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("uuid", this.uuid)
        sb.add("name", this._ebean_getni_name())
        sb.add("description", this.description)
        sb.add("version", this.version)
        sb.add("trade", this.trade)
        sb.add("executions", this.executions)
        sb.end()
    }
}
