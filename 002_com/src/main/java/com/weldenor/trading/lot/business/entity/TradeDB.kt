/*
 * Maps a trade row to a persistent bean in which property reads and writes go through an
 * EntityBeanIntercept. The public getters and setters delegate to the _ebean_get_ and _ebean_set_
 * methods. Those call the intercept with the property's position before touching the backing
 * field, while the _ebean_getni_ and _ebean_setni_ variants use the field directly and only mark
 * it loaded. Positions 0 to 12 follow the order of _ebean_props, and each property must use the
 * same number in its accessors, the index switches and that array. A new instance gets a
 * read-write intercept and a random id, and its creation time is set just before insert.
 */
package com.weldenor.trading.lot.business.entity

import io.ebean.DB
import io.ebean.bean.EntityBean
import io.ebean.bean.EntityBeanIntercept
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder
import io.ebean.common.BeanList
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.PrePersist
import jakarta.persistence.Table
import jakarta.persistence.Version
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * A trade of a user, following a strategy and made of steps, parts and executions.
 */
@Entity
@Table(name = "trade")
class TradeDB : EntityBean {
    /**
     * Starts at 0L, but the public constructor replaces it with Random.nextLong(), which can be
     * any Long, including negative values. equals and hashCode compare only this value.
     */
    @Id
    private var id: Long = 0L

    /**
     * Provides the transactional integrity for the object.
     */
    @Version
    private var version: Long = 0L

    /**
     * The initial creation date of the trade object.
     */
    @Column(name = "creation_timestamp")
    @JvmField
    var creationTimestamp: Instant? = null

    /**
     * The date the corresponding transaction was opened.
     */
    @Column(name = "open_timestamp")
    private var openTimestamp: Instant? = null

    /**
     * The date the corresponding transaction was closed.
     */
    @Column(name = "close_timestamp")
    private var closeTimestamp: Instant? = null

    /**
     * The caption given to the trading intent.
     */
    private var caption: String? = null

    /**
     * A longer description of the intent.
     */
    private var description: String? = null

    /**
     * The associated strategy.
     */
    @ManyToOne
    @JoinColumn(name = "strategy_id")
    @JvmField
    var strategy: StrategyDB? = null

    /**
     * The steps of the trade.
     */
    @OneToMany(mappedBy = "trade")
    @JvmField
    var steps: List<StepDB>? = null

    /**
     * mappedBy names the trade property on PartDB as the side that holds the join, so each listed
     * part refers back to this trade.
     */
    @OneToMany(mappedBy = "trade")
    @JvmField
    var parts: List<PartDB>? = null

    /**
     * Joined the same way as parts, through the trade property on ExecutionDB.
     */
    @OneToMany(mappedBy = "trade")
    @JvmField
    var executions: List<ExecutionDB>? = null

    /**
     * The user for whom this trade is targeted.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    @JvmField
    var user: UserDB? = null

    /**
     * Whether the trade is archived.
     */
    private var archived = false

    /**
     * Goes through _ebean_get_id, which calls the intercept's preGetId instead of the preGetter(n)
     * used by every other property.
     */
    fun getId(): Long = _ebean_get_id()

    /**
     * The change is reported to preSetter at position 0, with the raw current id as the old value.
     */
    fun setId(value: Long) {
        _ebean_set_id(value)
    }

    fun getVersion(): Long = _ebean_get_version()

    fun setVersion(value: Long) {
        _ebean_set_version(value)
    }

    /**
     * Throws UninitializedPropertyAccessException while the timestamp is null, for example on a
     * new trade before preCreate has run during persist. Reading the creationTimestamp field
     * directly gives null instead.
     */
    fun getCreationTimestamp(): Instant =
        _ebean_get_creationTimestamp()
            ?: throw UninitializedPropertyAccessException("lateinit property creationTimestamp has not been initialized")

    fun setCreationTimestamp(value: Instant) {
        _ebean_set_creationTimestamp(value)
    }

    /**
     * Open and close timestamps are nullable, so these accessors return null rather than throwing
     * as the non-null getters do.
     */
    fun getOpenTimestamp(): Instant? = _ebean_get_openTimestamp()

    fun setOpenTimestamp(value: Instant?) {
        _ebean_set_openTimestamp(value)
    }

    fun getCloseTimestamp(): Instant? = _ebean_get_closeTimestamp()

    fun setCloseTimestamp(value: Instant?) {
        _ebean_set_closeTimestamp(value)
    }

    fun getCaption(): String? = _ebean_get_caption()

    fun setCaption(value: String?) {
        _ebean_set_caption(value)
    }

    fun getDescription(): String? = _ebean_get_description()

    fun setDescription(value: String?) {
        _ebean_set_description(value)
    }

    /**
     * Throws UninitializedPropertyAccessException when no strategy is linked, because the Kotlin
     * return type is non-null.
     */
    fun getStrategy(): StrategyDB =
        _ebean_get_strategy()
            ?: throw UninitializedPropertyAccessException("lateinit property strategy has not been initialized")

    fun setStrategy(value: StrategyDB) {
        _ebean_set_strategy(value)
    }

    /**
     * If the steps field is still null, _ebean_get_steps stores and returns an empty BeanList in
     * its place. A trade without steps therefore yields an empty list.
     */
    fun getSteps(): List<StepDB> =
        _ebean_get_steps()
            ?: throw UninitializedPropertyAccessException("lateinit property steps has not been initialized")

    /**
     * Replaces the whole list through preSetterMany. The trade reference held by each StepDB is
     * not touched here.
     */
    fun setSteps(value: List<StepDB>) {
        _ebean_set_steps(value)
    }

    /**
     * Null handling is the same as for steps, with the list created at position 9.
     */
    fun getParts(): List<PartDB> =
        _ebean_get_parts()
            ?: throw UninitializedPropertyAccessException("lateinit property parts has not been initialized")

    fun setParts(value: List<PartDB>) {
        _ebean_set_parts(value)
    }

    fun getExecutions(): List<ExecutionDB> =
        _ebean_get_executions()
            ?: throw UninitializedPropertyAccessException("lateinit property executions has not been initialized")

    fun setExecutions(value: List<ExecutionDB>) {
        _ebean_set_executions(value)
    }

    /**
     * Throws UninitializedPropertyAccessException when no user is linked.
     */
    fun getUser(): UserDB =
        _ebean_get_user()
            ?: throw UninitializedPropertyAccessException("lateinit property user has not been initialized")

    fun setUser(value: UserDB) {
        _ebean_set_user(value)
    }

    /**
     * False unless set, since the field defaults to false.
     */
    fun getArchived(): Boolean = _ebean_get_archived()

    fun setArchived(value: Boolean) {
        _ebean_set_archived(value)
    }

    /**
     * Initialises the creation timestamp to the currently recorded instant.
     */
    @PrePersist
    fun preCreate() {
        // Uses the intercepted setter, so the timestamp is recorded like any other change. Any
        // value set earlier is overwritten by the current time on persist.
        setCreationTimestamp(Clock.System.now())
    }

    /**
     * Basic monomorphic equality implementation.
     */
    override fun equals(other: Any?) =
        this === other || javaClass == other?.javaClass && _ebean_get_id() == (other as TradeDB)._ebean_get_id()

    /**
     * Uses only the id, to stay consistent with equals. Changing the id of a bean already used as
     * a hash key therefore changes its hash.
     */
    override fun hashCode(): Int = _ebean_get_id().hashCode()


    /**
     * The intercept must be assigned first. _ebean_set_id dereferences _ebean_intercept with !!
     * and would throw NullPointerException if it were still null.
     */
    constructor() {
        this._ebean_intercept = InterceptReadWrite(this)
        _ebean_set_id(Random.nextLong())
    }


    companion object {
        /**
         * Property names in position order. Index n here is the n passed to preGetter, preSetter
         * and setLoadedProperty and used by the field switches; for example, "caption" is 5 and
         * "archived" is 12. It is a single mutable array shared through the companion object.
         */
        @JvmField
        var _ebean_props: Array<String> = arrayOf(
            "id",
            "version",
            "creationTimestamp",
            "openTimestamp",
            "closeTimestamp",
            "caption",
            "description",
            "strategy",
            "steps",
            "parts",
            "executions",
            "user",
            "archived"
        )

        /**
         * Finds a trade by its id.
         */
        fun findById(id: Long): TradeDB? = DB.find<TradeDB>(TradeDB::class.java, id)
    }

    /**
     * Assigned by both constructors, or later by _ebean_intercept(). Every _ebean_get_ and
     * _ebean_set_ method dereferences it with !!.
     */
    @JvmField
    protected var _ebean_intercept: EntityBeanIntercept? = null

    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null

    override fun _ebean_getPropertyNames(): Array<String> {
        return _ebean_props
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for any pos outside 0..12.
     */
    override fun _ebean_getPropertyName(pos: Int): String? {
        return _ebean_props[pos]
    }

    override fun _ebean_getIntercept(): EntityBeanIntercept? {
        return _ebean_intercept
    }

    /**
     * Unlike _ebean_getIntercept, never returns null: it creates a read-write intercept when none
     * is assigned yet.
     */
    override fun _ebean_intercept(): EntityBeanIntercept? {
        if (_ebean_intercept == null) {
            _ebean_intercept = InterceptReadWrite(this)
        }
        return _ebean_intercept
    }

    protected fun _ebean_get_id(): Long {
        _ebean_intercept!!.preGetId()
        return id
    }

    protected fun _ebean_set_id(newValue: Long) {
        // The old value is the raw id field. The other scalar setters instead read the old value
        // through their intercepted getter, so preGetter runs before preSetter.
        _ebean_intercept!!.preSetter(false, 0, id, newValue)
        id = newValue
    }

    protected fun _ebean_getni_id(): Long {
        return id
    }

    /**
     * Stores the value without calling preSetter and marks position 0 as loaded. _ebean_setField
     * uses this path.
     */
    protected fun _ebean_setni_id(_newValue: Long) {
        id = _newValue
        _ebean_intercept!!.setLoadedProperty(0)
    }

    protected fun _ebean_get_version(): Long {
        _ebean_intercept!!.preGetter(1)
        return version
    }

    protected fun _ebean_set_version(newValue: Long) {
        // The old value comes from _ebean_get_version, so preGetter(1) is called before
        // preSetter(1).
        _ebean_intercept!!.preSetter(true, 1, _ebean_get_version(), newValue)
        version = newValue
    }

    protected fun _ebean_getni_version(): Long {
        return version
    }

    protected fun _ebean_setni_version(_newValue: Long) {
        version = _newValue
        _ebean_intercept!!.setLoadedProperty(1)
    }

    protected fun _ebean_get_creationTimestamp(): Instant? {
        _ebean_intercept!!.preGetter(2)
        return creationTimestamp
    }

    protected fun _ebean_set_creationTimestamp(newValue: Instant?) {
        // Same order as for version: preGetter(2) runs through the getter, then preSetter(2)
        // receives the old and new timestamps.
        _ebean_intercept!!.preSetter(true, 2, _ebean_get_creationTimestamp(), newValue)
        creationTimestamp = newValue
    }

    protected fun _ebean_getni_creationTimestamp(): Instant? {
        return creationTimestamp
    }

    protected fun _ebean_setni_creationTimestamp(_newValue: Instant?) {
        creationTimestamp = _newValue
        _ebean_intercept!!.setLoadedProperty(2)
    }

    protected fun _ebean_get_openTimestamp(): Instant? {
        _ebean_intercept!!.preGetter(3)
        return openTimestamp
    }

    protected fun _ebean_set_openTimestamp(newValue: Instant?) {
        _ebean_intercept!!.preSetter(true, 3, _ebean_get_openTimestamp(), newValue)
        openTimestamp = newValue
    }

    protected fun _ebean_getni_openTimestamp(): Instant? {
        return openTimestamp
    }

    protected fun _ebean_setni_openTimestamp(_newValue: Instant?) {
        openTimestamp = _newValue
        _ebean_intercept!!.setLoadedProperty(3)
    }

    protected fun _ebean_get_closeTimestamp(): Instant? {
        _ebean_intercept!!.preGetter(4)
        return closeTimestamp
    }

    protected fun _ebean_set_closeTimestamp(newValue: Instant?) {
        _ebean_intercept!!.preSetter(true, 4, _ebean_get_closeTimestamp(), newValue)
        closeTimestamp = newValue
    }

    protected fun _ebean_getni_closeTimestamp(): Instant? {
        return closeTimestamp
    }

    protected fun _ebean_setni_closeTimestamp(_newValue: Instant?) {
        closeTimestamp = _newValue
        _ebean_intercept!!.setLoadedProperty(4)
    }

    protected fun _ebean_get_caption(): String? {
        _ebean_intercept!!.preGetter(5)
        return caption
    }

    protected fun _ebean_set_caption(newValue: String?) {
        _ebean_intercept!!.preSetter(true, 5, _ebean_get_caption(), newValue)
        caption = newValue
    }

    protected fun _ebean_getni_caption(): String? {
        return caption
    }

    protected fun _ebean_setni_caption(_newValue: String?) {
        caption = _newValue
        _ebean_intercept!!.setLoadedProperty(5)
    }

    protected fun _ebean_get_description(): String? {
        _ebean_intercept!!.preGetter(6)
        return description
    }

    protected fun _ebean_set_description(newValue: String?) {
        _ebean_intercept!!.preSetter(true, 6, _ebean_get_description(), newValue)
        description = newValue
    }

    protected fun _ebean_getni_description(): String? {
        return description
    }

    protected fun _ebean_setni_description(_newValue: String?) {
        description = _newValue
        _ebean_intercept!!.setLoadedProperty(6)
    }

    protected fun _ebean_get_strategy(): StrategyDB? {
        _ebean_intercept!!.preGetter(7)
        return strategy
    }

    protected fun _ebean_set_strategy(newValue: StrategyDB?) {
        _ebean_intercept!!.preSetter(true, 7, _ebean_get_strategy(), newValue)
        strategy = newValue
    }

    protected fun _ebean_getni_strategy(): StrategyDB? {
        return strategy
    }

    protected fun _ebean_setni_strategy(_newValue: StrategyDB?) {
        strategy = _newValue
        _ebean_intercept!!.setLoadedProperty(7)
    }

    protected fun _ebean_get_steps(): List<StepDB>? {
        _ebean_intercept!!.preGetter(8)
        // Runs after preGetter(8). A null field is replaced by an empty BeanList, and
        // initialisedMany(8) tells the intercept that the collection was created here.
        if (steps == null) {
            steps = BeanList<StepDB>()
            _ebean_intercept!!.initialisedMany(8)
        }
        return steps
    }

    protected fun _ebean_set_steps(newValue: List<StepDB>?) {
        // Passes the raw field as the old value rather than calling _ebean_get_steps. Replacing a
        // null list therefore does not first create an empty BeanList.
        _ebean_intercept!!.preSetterMany(false, 8, steps, newValue)
        steps = newValue
    }

    protected fun _ebean_getni_steps(): List<StepDB>? {
        return steps
    }

    protected fun _ebean_setni_steps(_newValue: List<StepDB>?) {
        steps = _newValue
        _ebean_intercept!!.setLoadedProperty(8)
    }

    protected fun _ebean_get_parts(): List<PartDB>? {
        _ebean_intercept!!.preGetter(9)
        // Same null-to-empty handling as steps, at position 9.
        if (parts == null) {
            parts = BeanList<PartDB>()
            _ebean_intercept!!.initialisedMany(9)
        }
        return parts
    }

    protected fun _ebean_set_parts(newValue: List<PartDB>?) {
        _ebean_intercept!!.preSetterMany(false, 9, parts, newValue)
        parts = newValue
    }

    protected fun _ebean_getni_parts(): List<PartDB>? {
        return parts
    }

    protected fun _ebean_setni_parts(_newValue: List<PartDB>?) {
        parts = _newValue
        _ebean_intercept!!.setLoadedProperty(9)
    }

    protected fun _ebean_get_executions(): List<ExecutionDB>? {
        _ebean_intercept!!.preGetter(10)
        // Same null-to-empty handling as steps, at position 10.
        if (executions == null) {
            executions = BeanList<ExecutionDB>()
            _ebean_intercept!!.initialisedMany(10)
        }
        return executions
    }

    protected fun _ebean_set_executions(newValue: List<ExecutionDB>?) {
        _ebean_intercept!!.preSetterMany(false, 10, executions, newValue)
        executions = newValue
    }

    protected fun _ebean_getni_executions(): List<ExecutionDB>? {
        return executions
    }

    protected fun _ebean_setni_executions(_newValue: List<ExecutionDB>?) {
        executions = _newValue
        _ebean_intercept!!.setLoadedProperty(10)
    }

    protected fun _ebean_get_user(): UserDB? {
        _ebean_intercept!!.preGetter(11)
        return user
    }

    protected fun _ebean_set_user(newValue: UserDB?) {
        _ebean_intercept!!.preSetter(true, 11, _ebean_get_user(), newValue)
        user = newValue
    }

    protected fun _ebean_getni_user(): UserDB? {
        return user
    }

    protected fun _ebean_setni_user(_newValue: UserDB?) {
        user = _newValue
        _ebean_intercept!!.setLoadedProperty(11)
    }

    protected fun _ebean_get_archived(): Boolean {
        _ebean_intercept!!.preGetter(12)
        return archived
    }

    protected fun _ebean_set_archived(newValue: Boolean) {
        // The old Boolean is read through _ebean_get_archived, so preGetter(12) runs first.
        _ebean_intercept!!.preSetter(true, 12, _ebean_get_archived(), newValue)
        archived = newValue
    }

    protected fun _ebean_getni_archived(): Boolean {
        return archived
    }

    protected fun _ebean_setni_archived(_newValue: Boolean) {
        archived = _newValue
        _ebean_intercept!!.setLoadedProperty(12)
    }

    override fun _ebean_getField(n: Int): Any? {
        // Returns raw field values without calling the intercept, indexed as in _ebean_props. id,
        // version and archived come back boxed. Any n outside 0..12, such as 13, throws
        // RuntimeException.
        when (n) {
            0 -> return id
            1 -> return version
            2 -> return creationTimestamp
            3 -> return openTimestamp
            4 -> return closeTimestamp
            5 -> return caption
            6 -> return description
            7 -> return strategy
            8 -> return steps
            9 -> return parts
            10 -> return executions
            11 -> return user
            12 -> return archived
            else -> throw RuntimeException("Invalid index " + n)
        }
    }

    override fun _ebean_getFieldIntercept(n: Int): Any? {
        // Uses the same indexes but goes through the intercepted getters. For n = 8, 9 or 10, a
        // null collection comes back as a newly stored empty BeanList.
        when (n) {
            0 -> return _ebean_get_id()
            1 -> return _ebean_get_version()
            2 -> return _ebean_get_creationTimestamp()
            3 -> return _ebean_get_openTimestamp()
            4 -> return _ebean_get_closeTimestamp()
            5 -> return _ebean_get_caption()
            6 -> return _ebean_get_description()
            7 -> return _ebean_get_strategy()
            8 -> return _ebean_get_steps()
            9 -> return _ebean_get_parts()
            10 -> return _ebean_get_executions()
            11 -> return _ebean_get_user()
            12 -> return _ebean_get_archived()
            else -> throw RuntimeException("Invalid index " + n)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun _ebean_setField(n: Int, value: Any?) {
        // Fills fields through the setni variants: values are stored and marked loaded without
        // preSetter. A null value at index 0, 1 or 12 fails the cast to a non-null Long or Boolean
        // and throws.
        when (n) {
            0 -> _ebean_setni_id(value as Long)
            1 -> _ebean_setni_version(value as Long)
            2 -> _ebean_setni_creationTimestamp(value as Instant?)
            3 -> _ebean_setni_openTimestamp(value as Instant?)
            4 -> _ebean_setni_closeTimestamp(value as Instant?)
            5 -> _ebean_setni_caption(value as String?)
            6 -> _ebean_setni_description(value as String?)
            7 -> _ebean_setni_strategy(value as StrategyDB?)
            8 -> _ebean_setni_steps(value as List<StepDB>?)
            9 -> _ebean_setni_parts(value as List<PartDB>?)
            10 -> _ebean_setni_executions(value as List<ExecutionDB>?)
            11 -> _ebean_setni_user(value as UserDB?)
            12 -> _ebean_setni_archived(value as Boolean)
            else -> throw RuntimeException("Invalid index " + n)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun _ebean_setFieldIntercept(n: Int, value: Any?) {
        // Goes through the tracked setters, so each call runs the same intercept steps as a normal
        // setter call.
        when (n) {
            0 -> _ebean_set_id(value as Long)
            1 -> _ebean_set_version(value as Long)
            2 -> _ebean_set_creationTimestamp(value as Instant?)
            3 -> _ebean_set_openTimestamp(value as Instant?)
            4 -> _ebean_set_closeTimestamp(value as Instant?)
            5 -> _ebean_set_caption(value as String?)
            6 -> _ebean_set_description(value as String?)
            7 -> _ebean_set_strategy(value as StrategyDB?)
            8 -> _ebean_set_steps(value as List<StepDB>?)
            9 -> _ebean_set_parts(value as List<PartDB>?)
            10 -> _ebean_set_executions(value as List<ExecutionDB>?)
            11 -> _ebean_set_user(value as UserDB?)
            12 -> _ebean_set_archived(value as Boolean)
            else -> throw RuntimeException("Invalid index " + n)
        }
    }

    /**
     * None of the 13 properties is embedded, so there is nothing to mark loaded here.
     */
    override fun _ebean_setEmbeddedLoaded() {
    }

    /**
     * Always false, because there are no embedded properties that could be new or dirty.
     */
    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    override fun _ebean_newInstance(): Any {
        // Uses the public constructor, so the copy gets a read-write intercept and a fresh random
        // id.
        return TradeDB()
    }

    /**
     * Installs a read-only intercept and leaves id at 0L. The parameter only tells this
     * constructor apart from the no-argument one.
     */
    protected constructor(ignore: EntityBean?) {
        this._ebean_intercept = InterceptReadOnly(this)
    }

    override fun _ebean_newInstanceReadOnly(): Any {
        // The null cast to EntityBean? selects the protected read-only constructor.
        return TradeDB(null as EntityBean?)
    }

    override fun toString(): String {
        val sb = ToStringBuilder()
        toString(sb)
        return sb.toString()
    }

    override fun toString(sb: ToStringBuilder) {
        // Reads raw fields, so printing makes no intercept calls and does not create empty
        // collections. The order differs from _ebean_props: version comes after archived, and the
        // associations come last.
        sb.start(this)
        sb.add("id", id)
        sb.add("creationTimestamp", creationTimestamp)
        sb.add("openTimestamp", openTimestamp)
        sb.add("closeTimestamp", closeTimestamp)
        sb.add("caption", caption)
        sb.add("description", description)
        sb.add("archived", archived)
        sb.add("version", version)
        sb.add("strategy", strategy)
        sb.add("user", user)
        sb.add("steps", steps)
        sb.add("parts", parts)
        sb.add("executions", executions)
        sb.end()
    }
}
