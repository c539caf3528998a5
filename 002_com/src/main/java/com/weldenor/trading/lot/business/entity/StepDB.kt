/*
 * Maps one row of the step table to an object whose property reads and writes can pass through an
 * Ebean intercept, which tracks loaded and changed state by property index. Each property has a
 * raw field, a public getter and setter, an intercepting _ebean_get_/_ebean_set_ pair that calls
 * the intercept first, and a _ebean_getni_/_ebean_setni_ pair that skips it. The index-based
 * _ebean_* overrides route to these by position in _ebean_props. A step joins one trade through
 * trade_id and lists executions that point back through their step property.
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
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.random.Random
import kotlin.time.Instant

@Entity
@Table(name = "step")
class StepDB : EntityBean {
    /**
     * Primary key; the public constructor overwrites the default 0 with a random Long.
     */
    @Id
    private var id: Long = 0L

    /**
     * Ebean uses this column for optimistic locking on update.
     */
    @Version
    private var version: Long = 0L

    private var caption: String? = null

    /**
     * Public field: assigning it directly skips preSetter, so the intercept never sees the change;
     * setTimestamp goes through the intercept.
     */
    @JvmField
    var timestamp: Instant? = null

    @ManyToOne
    @JoinColumn(name = "trade_id")
    @JvmField
    var trade: TradeDB? = null

    /**
     * ExecutionDB's step property owns this link; this list is the inverse view of it.
     */
    @OneToMany(mappedBy = "step")
    @JvmField
    var executions: MutableList<ExecutionDB>? = null

    /**
     * Every intercepting accessor dereferences this with !!, so it must be set before any of them
     * runs.
     */
    @JvmField
    protected var _ebean_intercept: EntityBeanIntercept? = null

    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null

    // New instances get a random id
    constructor() {
        // The intercept must exist before _ebean_set_id runs, because that setter dereferences it;
        // swapping these two lines would throw a NullPointerException.
        this._ebean_intercept = InterceptReadWrite(this as EntityBean) as EntityBeanIntercept?
        this._ebean_set_id(Random.Default.nextLong()) }

    companion object {
        /**
         * Index order shared by every when branch, preGetter/preSetter index and setLoadedProperty
         * call: 0 is id through 5 is executions. Adding or reordering a property means changing
         * all of them together.
         */
        @JvmField
        var _ebean_props: Array<String> = arrayOf<String>("id", "version", "caption", "timestamp", "trade", "executions")

        fun findById(id: Long): StepDB? {
            // Looks the step up by primary key in the default database; Ebean returns null when no
            // row matches.
            return DB.find(StepDB::class.java, id) as StepDB?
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

    fun getCaption(): String? {
        return _ebean_get_caption()
    }

    fun setCaption(s: String?) {
        _ebean_set_caption(s)
    }

    /**
     * The field underneath is nullable, so reading before setTimestamp throws
     * UninitializedPropertyAccessException instead of returning null.
     */
    fun getTimestamp(): Instant {
        return _ebean_get_timestamp() ?: throw UninitializedPropertyAccessException("lateinit property timestamp has not been initialized")
    }

    fun setTimestamp(instant: Instant) {
        _ebean_set_timestamp(instant)
    }

    fun getTrade(): TradeDB {
        return _ebean_get_trade() ?: throw UninitializedPropertyAccessException("lateinit property trade has not been initialized")
    }

    fun setTrade(db: TradeDB) {
        _ebean_set_trade(db)
    }

    /**
     * _ebean_get_executions replaces a null list with an empty BeanList, so a new step yields an
     * empty list here.
     */
    fun getExecutions(): MutableList<ExecutionDB> {
        return _ebean_get_executions() ?: throw UninitializedPropertyAccessException("lateinit property executions has not been initialized")
    }

    fun setExecutions(list: MutableList<ExecutionDB>) {
        _ebean_set_executions(list)
    }

    override fun _ebean_getPropertyNames(): Array<String> {
        return _ebean_props
    }

    /**
     * pos outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    override fun _ebean_getPropertyName(pos: Int): String {
        return _ebean_props[pos]
    }

    override fun _ebean_getIntercept(): EntityBeanIntercept? {
        return this._ebean_intercept
    }

    /**
     * Unlike _ebean_getIntercept, this creates a read-write intercept when the field is null, so
     * it always hands one back.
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
        // Passes false as the first flag and takes the old value from the raw field. The other
        // scalar setters pass true and read the old value through their intercepting getter.
        _ebean_intercept!!.preSetter(false, 0, this.id, newValue)
        this.id = newValue
    }

    protected fun _ebean_getni_id(): Long {
        return this.id
    }

    protected fun _ebean_setni_id(_newValue: Long) {
        this.id = _newValue
        // Sets the value without change tracking and then marks index 0 as loaded.
        _ebean_intercept!!.setLoadedProperty(0)
    }

    protected fun _ebean_get_version(): Long {
        _ebean_intercept!!.preGetter(1)
        return this.version
    }

    protected fun _ebean_set_version(newValue: Long) {
        // The old value is read through _ebean_get_version, so preGetter(1) runs before preSetter
        // compares it with newValue.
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

    protected fun _ebean_get_caption(): String? {
        _ebean_intercept!!.preGetter(2)
        return this.caption
    }

    protected fun _ebean_set_caption(newValue: String?) {
        _ebean_intercept!!.preSetter(true, 2, _ebean_get_caption(), newValue)
        this.caption = newValue
    }

    protected fun _ebean_getni_caption(): String? {
        return this.caption
    }

    protected fun _ebean_setni_caption(_newValue: String?) {
        this.caption = _newValue
        _ebean_intercept!!.setLoadedProperty(2)
    }

    protected fun _ebean_get_timestamp(): Instant? {
        _ebean_intercept!!.preGetter(3)
        return this.timestamp
    }

    protected fun _ebean_set_timestamp(newValue: Instant?) {
        _ebean_intercept!!.preSetter(true, 3, _ebean_get_timestamp(), newValue)
        this.timestamp = newValue
    }

    protected fun _ebean_getni_timestamp(): Instant? {
        return this.timestamp
    }

    protected fun _ebean_setni_timestamp(_newValue: Instant?) {
        this.timestamp = _newValue
        _ebean_intercept!!.setLoadedProperty(3)
    }

    protected fun _ebean_get_trade(): TradeDB? {
        _ebean_intercept!!.preGetter(4)
        return this.trade
    }

    protected fun _ebean_set_trade(newValue: TradeDB?) {
        _ebean_intercept!!.preSetter(true, 4, _ebean_get_trade(), newValue)
        this.trade = newValue
    }

    protected fun _ebean_getni_trade(): TradeDB? {
        return this.trade
    }

    protected fun _ebean_setni_trade(_newValue: TradeDB?) {
        this.trade = _newValue
        _ebean_intercept!!.setLoadedProperty(4)
    }

    protected fun _ebean_get_executions(): MutableList<ExecutionDB>? {
        _ebean_intercept!!.preGetter(5)
        // A null list becomes an empty BeanList, and initialisedMany(5) reports it to the
        // intercept, so callers can add to it at once.
        if (this.executions == null) {
            this.executions = BeanList()
            _ebean_intercept!!.initialisedMany(5)
        }

        return this.executions
    }

    protected fun _ebean_set_executions(newValue: MutableList<ExecutionDB>?) {
        // The old list comes from the raw field rather than the intercepting getter, so replacing
        // the list does not first create an empty one.
        _ebean_intercept!!.preSetterMany(false, 5, this.executions, newValue)
        this.executions = newValue
    }

    protected fun _ebean_getni_executions(): MutableList<ExecutionDB>? {
        return this.executions
    }

    protected fun _ebean_setni_executions(_newValue: MutableList<ExecutionDB>?) {
        this.executions = _newValue
        _ebean_intercept!!.setLoadedProperty(5)
    }

    /**
     * Returns raw field values by index with no intercept call. For example, index 4 yields the
     * trade field as it stands, null included.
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
                return this.caption
            }
            3 -> {
                return this.timestamp
            }
            4 -> {
                return this.trade
            }
            5 -> {
                return this.executions
            }
            else -> {
                throw RuntimeException("Invalid index ${index}")
            }
        }
    }

    /**
     * Uses the same index mapping, but through the intercepting getters. For example, index 5 on a
     * step with no list returns a fresh empty BeanList.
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
                return this._ebean_get_caption()
            }
            3 -> {
                return this._ebean_get_timestamp()
            }
            4 -> {
                return this._ebean_get_trade()
            }
            5 -> {
                return this._ebean_get_executions()
            }
            else -> {
                throw RuntimeException("Invalid index ${index}")
            }
        }
    }

    /**
     * Fills properties through the _ebean_setni_ methods, which mark them loaded without recording
     * a change. A null for index 0 or 1 fails the cast to Long.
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
                this._ebean_setni_caption(o as String?)
                return
            }
            3 -> {
                this._ebean_setni_timestamp(o as Instant?)
                return
            }
            4 -> {
                this._ebean_setni_trade(o as TradeDB?)
                return
            }
            5 -> {
                this._ebean_setni_executions(o as MutableList<ExecutionDB>?)
                return
            }
            else -> throw RuntimeException("Invalid index ${index}")
        }
    }

    /**
     * Each branch calls the tracked setter, so the change passes through preSetter or
     * preSetterMany.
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
                this._ebean_set_caption(o as String?)
                return
            }
            3 -> {
                this._ebean_set_timestamp(o as Instant?)
                return
            }
            4 -> {
                this._ebean_set_trade(o as TradeDB?)
                return
            }
            5 -> {
                this._ebean_set_executions(o as MutableList<ExecutionDB>?)
                return
            }
            else -> throw RuntimeException("Invalid index ${index}")
        }
    }

    /**
     * A step has no embedded properties, so there is nothing to mark. For the same reason, the
     * next method reports false.
     */
    override fun _ebean_setEmbeddedLoaded() {
    }

    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    /**
     * Goes through the public constructor, so every instance made here gets its own random id.
     */
    override fun _ebean_newInstance(): Any {
        return StepDB()
    }

    /**
     * Installs InterceptReadOnly and assigns no random id, so id stays 0 until it is filled. The
     * parameter only tells this constructor apart from the other.
     */
    protected constructor(_ebean_read: EntityBean?){
        this._ebean_intercept = InterceptReadOnly(this as EntityBean) as EntityBeanIntercept?
    }

    override fun _ebean_newInstanceReadOnly(): Any {
        // The null argument selects the protected read-only constructor.
        return StepDB(null)
    }

    override fun toString(): String {
        val builder = ToStringBuilder()
        toString(builder)
        return builder.toString()
    }

    /**
     * Reads raw fields rather than intercepting getters, so printing a step calls no preGetter.
     */
    override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("id", this.id)
        sb.add("caption", this.caption)
        sb.add("timestamp", this.timestamp)
        sb.add("version", this.version)
        sb.add("trade", this.trade)
        sb.add("executions", this.executions)
        sb.end()
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares the exact runtime class, so a subclass instance never equals a StepDB, even
        // with the same id.
        if (javaClass != other?.javaClass) return false

        other as StepDB

        // Equality rests on id alone, so two instances loaded separately for the same row compare
        // equal.
        return _ebean_get_id() == other._ebean_get_id()
    }

    override fun hashCode(): Int {
        // The hash follows id, so changing id while the step sits in a hash-based set or map makes
        // it unfindable there.
        return _ebean_get_id().hashCode()
    }

}
