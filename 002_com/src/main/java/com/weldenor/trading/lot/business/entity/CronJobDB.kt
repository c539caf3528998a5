/*
 * Maps a row of the cron_job table, holding a cron pattern, a caption, an optional description, a
 * job type, an enabled flag, the owning user and an optional linked generic container. Each
 * property has a fixed position in _ebean_props, and the accessors pass that position to the
 * EntityBeanIntercept. The _ebean_get_/_ebean_set_ pair reports each read or write to the
 * intercept first. The _ebean_getni_/_ebean_setni_ pair touches the field directly, and the setter
 * then marks that position loaded. The index-based _ebean_getField family dispatches to these
 * pairs by position, so the array, the accessor indices and the when branches must stay aligned.
 */
package com.weldenor.trading.lot.business.entity

import io.ebean.bean.EntityBean
import io.ebean.bean.EntityBeanIntercept
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.random.Random

@Entity
@Table(name = "cron_job")
class CronJobDB : EntityBean {

    /**
     * Primary key at position 0; the no-argument constructor replaces the initial 0 with a random
     * Long.
     */
    @Id
    var id: Long = 0

    /**
     * JPA optimistic-locking version at position 1.
     */
    @Version
    var version: Long = 0

    lateinit var caption: String

    /**
     * Stored in column cron_pattern; being lateinit, reading it through the property before
     * assignment throws UninitializedPropertyAccessException.
     */
    @Column(name = "cron_pattern")
    lateinit var cronPattern: String

    var description: String? = null

    lateinit var type: CronJobTypeDB

    var enabled = false

    /**
     * Owning user, with many jobs per user, joined through user_id; a job built with the
     * no-argument constructor has no user until one is set.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    lateinit var user: UserDB

    /**
     * Inverse side of a one-to-one whose foreign key belongs to GenericContainerDB's cronJob
     * property; null when no container points here.
     */
    @OneToOne(mappedBy = "cronJob")
    var genericContainer: GenericContainerDB? = null

    /**
     * The intercept must be assigned before _ebean_set_id, because that setter dereferences
     * _ebean_intercept with !! and would throw a NullPointerException otherwise.
     */
    constructor() {
        _ebean_intercept = InterceptReadWrite(this)
        _ebean_set_id(Random.nextLong())
    }

    /**
     * Runs the no-argument constructor first, so the intercept and the random id exist, then
     * assigns the user field directly rather than through _ebean_set_user.
     */
    constructor(user: UserDB) : this() {
        this.user = user
    }

    /**
     * Equality rests only on the id read through _ebean_get_id. Two instances that both hold id 42
     * are equal even if every other field differs, and null or a non-CronJobDB gives false.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other == null || !(other is CronJobDB)) {
            return false
        }
        val that = other
        return this._ebean_get_id() == that._ebean_get_id()
    }

    /**
     * Hashes the same id that equals compares, so equal instances share a hash code.
     */
    override fun hashCode(): Int {
        return _ebean_get_id().hashCode()
    }

    companion object {
        /**
         * Property names in position order; index n here is the n used by preGetter, preSetter,
         * setLoadedProperty and the when branches, so inserting a name shifts every later index.
         */
        @JvmField
        var _ebean_props = arrayOf<String>(
            "id",
            "version",
            "caption",
            "cronPattern",
            "description",
            "type",
            "enabled",
            "user",
            "genericContainer"
        )
    }

    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null
    override fun _ebean_getPropertyNames(): Array<String> = _ebean_props
    override fun _ebean_getPropertyName(pos: Int): String = _ebean_props[pos]
    /**
     * Intercept that every _ebean_get_/_ebean_set_ accessor reports to; the public constructors
     * install a read-write one, the protected constructor a read-only one.
     */
    @JvmField
    protected var _ebean_intercept: EntityBeanIntercept? = null

    /**
     * Returns the intercept as it stands, possibly null, whereas _ebean_intercept() creates one on
     * demand.
     */
    override fun _ebean_getIntercept(): EntityBeanIntercept? = _ebean_intercept

    /**
     * Creates a read-write intercept on the first call if none is set, so the result is never
     * null.
     */
    override fun _ebean_intercept(): EntityBeanIntercept {
        if (_ebean_intercept == null) {
            _ebean_intercept = InterceptReadWrite(this)
        }
        return _ebean_intercept!!
    }

    protected fun _ebean_getni_id(): Long = id
    /**
     * Uses preGetId rather than preGetter(0); equals and hashCode both read the id through here.
     */
    protected fun _ebean_get_id(): Long {
        _ebean_intercept!!.preGetId()
        return id
    }

    /**
     * Reads the old id straight from the field and passes false as the first preSetter argument,
     * where the other scalar setters pass true.
     */
    protected fun _ebean_set_id(newValue: Long) {
        _ebean_intercept!!.preSetter(false, 0, this.id, newValue)
        this.id = newValue
    }

    /**
     * Writes without reporting a change, then marks position 0 loaded; _ebean_setField takes this
     * path.
     */
    protected fun _ebean_setni_id(newValue: Long) {
        this.id = newValue
        _ebean_intercept!!.setLoadedProperty(0)
    }

    protected fun _ebean_getni_version(): Long = version
    protected fun _ebean_get_version(): Long {
        _ebean_intercept!!.preGetter(1)
        return version
    }

    protected fun _ebean_set_version(newValue: Long) {
        // The old value comes through _ebean_get_version, so preGetter(1) runs before preSetter
        // receives the old and new values.
        _ebean_intercept!!.preSetter(true, 1, _ebean_get_version(), newValue)
        this.version = newValue
    }

    protected fun _ebean_setni_version(newValue: Long) {
        this.version = newValue
        _ebean_intercept!!.setLoadedProperty(1)
    }

    // Raw reads of lateinit fields yield null while they are unset.
    protected fun _ebean_getni_caption(): String? = if (this::caption.isInitialized) caption else null
    /**
     * preGetter(2) runs before the raw read, so an unset caption reaches the caller as null
     * instead of throwing.
     */
    protected fun _ebean_get_caption(): String? {
        _ebean_intercept!!.preGetter(2)
        return _ebean_getni_caption()
    }

    protected fun _ebean_set_caption(newValue: String) {
        // The old value comes from the intercepted getter, so the first assignment of caption
        // reports null as the previous value.
        _ebean_intercept!!.preSetter(true, 2, _ebean_get_caption(), newValue)
        this.caption = newValue
    }

    protected fun _ebean_setni_caption(newValue: String) {
        this.caption = newValue
        _ebean_intercept!!.setLoadedProperty(2)
    }

    protected fun _ebean_getni_cronPattern(): String? = if (this::cronPattern.isInitialized) cronPattern else null
    protected fun _ebean_get_cronPattern(): String? {
        _ebean_intercept!!.preGetter(3)
        return _ebean_getni_cronPattern()
    }

    protected fun _ebean_set_cronPattern(newValue: String) {
        _ebean_intercept!!.preSetter(true, 3, _ebean_get_cronPattern(), newValue)
        this.cronPattern = newValue
    }

    protected fun _ebean_setni_cronPattern(newValue: String) {
        this.cronPattern = newValue
        _ebean_intercept!!.setLoadedProperty(3)
    }

    protected fun _ebean_getni_description(): String? = description
    protected fun _ebean_get_description(): String? {
        _ebean_intercept!!.preGetter(4)
        return description
    }

    protected fun _ebean_set_description(newValue: String?) {
        _ebean_intercept!!.preSetter(true, 4, _ebean_get_description(), newValue)
        this.description = newValue
    }

    protected fun _ebean_setni_description(newValue: String?) {
        this.description = newValue
        _ebean_intercept!!.setLoadedProperty(4)
    }

    protected fun _ebean_getni_type(): CronJobTypeDB? = if (this::type.isInitialized) type else null
    protected fun _ebean_get_type(): CronJobTypeDB? {
        _ebean_intercept!!.preGetter(5)
        return _ebean_getni_type()
    }

    protected fun _ebean_set_type(newValue: CronJobTypeDB) {
        _ebean_intercept!!.preSetter(true, 5, _ebean_get_type(), newValue)
        this.type = newValue
    }

    protected fun _ebean_setni_type(newValue: CronJobTypeDB) {
        this.type = newValue
        _ebean_intercept!!.setLoadedProperty(5)
    }

    protected fun _ebean_getni_enabled(): Boolean = enabled
    protected fun _ebean_get_enabled(): Boolean {
        _ebean_intercept!!.preGetter(6)
        return enabled
    }

    /**
     * Booleans are reported the same way: enabling a disabled job passes false as the old value
     * and true as the new one to preSetter.
     */
    protected fun _ebean_set_enabled(newValue: Boolean) {
        _ebean_intercept!!.preSetter(true, 6, _ebean_get_enabled(), newValue)
        this.enabled = newValue
    }

    protected fun _ebean_setni_enabled(newValue: Boolean) {
        this.enabled = newValue
        _ebean_intercept!!.setLoadedProperty(6)
    }

    protected fun _ebean_getni_user(): UserDB? = if (this::user.isInitialized) user else null
    protected fun _ebean_get_user(): UserDB? {
        _ebean_intercept!!.preGetter(7)
        return _ebean_getni_user()
    }

    /**
     * The old user is read via _ebean_get_user, so on a job built with the no-argument constructor
     * the first set reports null as the previous user.
     */
    protected fun _ebean_set_user(newValue: UserDB) {
        _ebean_intercept!!.preSetter(true, 7, _ebean_get_user(), newValue)
        this.user = newValue
    }

    protected fun _ebean_setni_user(newValue: UserDB) {
        this.user = newValue
        _ebean_intercept!!.setLoadedProperty(7)
    }

    protected fun _ebean_getni_genericContainer(): GenericContainerDB? = genericContainer
    protected fun _ebean_get_genericContainer(): GenericContainerDB? {
        _ebean_intercept!!.preGetter(8)
        return genericContainer
    }

    protected fun _ebean_set_genericContainer(newValue: GenericContainerDB?) {
        _ebean_intercept!!.preSetter(true, 8, _ebean_get_genericContainer(), newValue)
        this.genericContainer = newValue
    }

    protected fun _ebean_setni_genericContainer(newValue: GenericContainerDB?) {
        this.genericContainer = newValue
        _ebean_intercept!!.setLoadedProperty(8)
    }
    /**
     * Raw read by position with no intercept call; unset lateinit properties come back null, and
     * any index outside 0..8 throws RuntimeException.
     */
    override fun _ebean_getField(nr: Int): Any? {
        return when (nr) {
            0 -> this.id
            1 -> this.version
            2 -> this._ebean_getni_caption()
            3 -> this._ebean_getni_cronPattern()
            4 -> this.description
            5 -> this._ebean_getni_type()
            6 -> this.enabled
            7 -> this._ebean_getni_user()
            8 -> this.genericContainer
            else -> throw RuntimeException("Invalid index $nr")
        }
    }

    /**
     * Same dispatch as _ebean_getField, but through the intercepted getters, so each read triggers
     * preGetId or preGetter first.
     */
    override fun _ebean_getFieldIntercept(nr: Int): Any? {
        return when (nr) {
            0 -> this._ebean_get_id()
            1 -> this._ebean_get_version()
            2 -> this._ebean_get_caption()
            3 -> this._ebean_get_cronPattern()
            4 -> this._ebean_get_description()
            5 -> this._ebean_get_type()
            6 -> this._ebean_get_enabled()
            7 -> this._ebean_get_user()
            8 -> this._ebean_get_genericContainer()
            else -> throw RuntimeException("Invalid index $nr")
        }
    }

    /**
     * Casts before assigning, and positions with a non-null type reject null. For example,
     * _ebean_setField(2, null) fails on the String cast, while _ebean_setField(4, null) clears
     * description.
     */
    override fun _ebean_setField(nr: Int, value: Any?) {
        when (nr) {
            0 -> this._ebean_setni_id(value as Long)
            1 -> this._ebean_setni_version(value as Long)
            2 -> this._ebean_setni_caption(value as String)
            3 -> this._ebean_setni_cronPattern(value as String)
            4 -> this._ebean_setni_description(value as String?)
            5 -> this._ebean_setni_type(value as CronJobTypeDB)
            6 -> this._ebean_setni_enabled(value as Boolean)
            7 -> this._ebean_setni_user(value as UserDB)
            8 -> this._ebean_setni_genericContainer(value as GenericContainerDB?)
            else -> throw RuntimeException("Invalid index $nr")
        }
    }

    /**
     * Routes each write through the intercepted setter, which reports the old value; null is
     * handled as in _ebean_setField.
     */
    override fun _ebean_setFieldIntercept(nr: Int, value: Any?) {
        when (nr) {
            0 -> this._ebean_set_id(value as Long)
            1 -> this._ebean_set_version(value as Long)
            2 -> this._ebean_set_caption(value as String)
            3 -> this._ebean_set_cronPattern(value as String)
            4 -> this._ebean_set_description(value as String?)
            5 -> this._ebean_set_type(value as CronJobTypeDB)
            6 -> this._ebean_set_enabled(value as Boolean)
            7 -> this._ebean_set_user(value as UserDB)
            8 -> this._ebean_set_genericContainer(value as GenericContainerDB?)
            else -> throw RuntimeException("Invalid index $nr")
        }
    }

    /**
     * No embedded properties are declared, so there is nothing to mark loaded and nothing embedded
     * can be new or dirty.
     */
    override fun _ebean_setEmbeddedLoaded() {}
    override fun _ebean_isEmbeddedNewOrDirty(): Boolean = false
    /**
     * Goes through the no-argument constructor, so the new instance gets a read-write intercept
     * and its own random id.
     */
    override fun _ebean_newInstance(): Any = CronJobDB()
    /**
     * Does not call the no-argument constructor, so the instance keeps id 0, leaves every lateinit
     * property unset and gets a read-only intercept.
     */
    protected constructor(ignore: EntityBean?) {
        this._ebean_intercept = InterceptReadOnly(this)
    }
    override fun _ebean_newInstanceReadOnly(): Any = CronJobDB(null)

    override fun toString(): String = ToStringBuilder().apply { this@CronJobDB.toString(this) }.toString()
    /**
     * Uses raw reads only, so printing makes no intercept call, and unset lateinit properties
     * print as null instead of throwing.
     */
    override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("id", this.id)
        sb.add("caption", this._ebean_getni_caption())
        sb.add("cronPattern", this._ebean_getni_cronPattern())
        sb.add("description", this.description)
        sb.add("type", this._ebean_getni_type())
        sb.add("enabled", this.enabled)
        sb.add("version", this.version)
        sb.add("user", this._ebean_getni_user())
        sb.add("genericContainer", this.genericContainer)
        sb.end()
    }
}
