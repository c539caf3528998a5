/*
 * Stores one configuration row per user in the config table and sends property reads and writes
 * made through its accessors to an Ebean intercept, which can lazy-load unloaded properties and
 * record changes. The public getters and setters delegate to the _ebean_get_/_ebean_set_
 * accessors, which notify the intercept before touching the field. The _ebean_getni_/_ebean_setni_
 * accessors skip that step and only mark a property loaded. Positions 0 to 3 (id, version,
 * container, user) are shared by _ebean_props and all index-based accessors, so they must change
 * together. The companion get finds the config for a user.
 */
package com.weldenor.trading.lot.business.entity

import com.weldenor.trading.lot.business.entity.query.QConfigDB

import io.ebean.ProfileLocation
import io.ebean.bean.EnhancedTransactional
import io.ebean.bean.EntityBean
import io.ebean.bean.EntityBeanIntercept
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.random.Random

/**
 * Entity for the config table; equals and hashCode compare a cached identity rather than field
 * values.
 */
@Entity
@Table(name = "config")
public class ConfigDB : EntityBean {
    @Id
    private var id: Long = 0

    @Version
    private var version: Long = 0

    @OneToOne(mappedBy = "config")
    @JvmField
    public var container: GenericContainerDB? = null

    /**
     * Owning side of the link: the user_id column of config refers to the user.
     */
    @OneToOne()
    @JoinColumn(name = "user_id")
    @JvmField
    public var user: UserDB? = null

    public fun getId(): Long {
        return this.`_ebean_get_id`()
    }

    public fun setId(l: Long) {
        this.`_ebean_set_id`(l)
    }

    public fun getVersion(): Long {
        return this.`_ebean_get_version`()
    }

    public fun setVersion(l: Long) {
        this.`_ebean_set_version`(l)
    }

    /**
     * Throws instead of returning null when no container is set, so a config that is not linked to
     * a container makes this call fail.
     */
    public fun getContainer(): GenericContainerDB {
        return this.`_ebean_get_container`()
            ?: throw UninitializedPropertyAccessException("lateinit property container has not been initialized")
    }

    public fun setContainer(db: GenericContainerDB) {
        this.`_ebean_set_container`(db)
    }

    /**
     * Throws when no user is set; the UserDB constructor sets one from the start.
     */
    public fun getUser(): UserDB {
        return this.`_ebean_get_user`()
            ?: throw UninitializedPropertyAccessException("lateinit property user has not been initialized")
    }

    public fun setUser(db: UserDB) {
        this.`_ebean_set_user`(db)
    }

    public override fun `_ebean_getPropertyNames`(): Array<String> {
        return ConfigDB._ebean_props
    }

    public override fun `_ebean_getPropertyName`(pos: Int): String {
        return ConfigDB._ebean_props[pos]
    }

    /**
     * Holds load and change state; both constructors install an intercept before any accessor
     * runs, because the accessors dereference it with !!.
     */
    @JvmField
    protected var `_ebean_intercept`: EntityBeanIntercept? = null
    public override fun `_ebean_getIntercept`(): EntityBeanIntercept? {
        return `_ebean_intercept`
    }

    /**
     * Creates a read-write intercept first if none exists, whereas _ebean_getIntercept returns
     * null in that case.
     */
    public override fun `_ebean_intercept`(): EntityBeanIntercept {
        if (`_ebean_intercept`  == null) {
            `_ebean_intercept` = InterceptReadWrite(this)
        }
        return `_ebean_intercept`!!
    }

    /**
     * Gives each new instance a random id before any save, written through the intercept like any
     * other change, so it has an id and identity at once.
     */
    public constructor() {
        this.`_ebean_intercept` = InterceptReadWrite(this)
        this.`_ebean_set_id`(Random.nextLong())
    }

    protected fun `_ebean_get_id`(): Long {
        `_ebean_intercept`!!.preGetId()
        return id
    }

    protected fun `_ebean_set_id`(newValue: Long) {
        // Passes the raw field as the old value, while the other setters read the old value
        // through their intercepted getter.
        `_ebean_intercept`!!.preSetter(false, 0, this.id, newValue)
        this.id = newValue
    }

    protected fun `_ebean_getni_id`(): Long {
        return this.id
    }

    /**
     * Loading path: stores the value and marks position 0 loaded without calling preSetter, so no
     * change is reported for it.
     */
    protected fun `_ebean_setni_id`(newValue: Long) {
        this.id = newValue
        `_ebean_intercept`!!.setLoadedProperty(0)
    }

    protected fun `_ebean_get_version`(): Long {
        `_ebean_intercept`!!.preGetter(1)
        return version
    }

    protected fun `_ebean_set_version`(newValue: Long) {
        // Reading the old value through _ebean_get_version runs preGetter(1) before preSetter
        // compares the old and new values.
        `_ebean_intercept`!!.preSetter(true, 1, this.`_ebean_get_version`(), newValue)
        this.version = newValue
    }

    protected fun `_ebean_getni_version`(): Long {
        return this.version
    }

    protected fun `_ebean_setni_version`(newValue: Long) {
        this.version = newValue
        `_ebean_intercept`!!.setLoadedProperty(1)
    }

    protected fun `_ebean_get_container`(): GenericContainerDB? {
        `_ebean_intercept`!!.preGetter(2)
        return container
    }

    protected fun `_ebean_set_container`(newValue: GenericContainerDB?) {
        `_ebean_intercept`!!.preSetter(true, 2, this.`_ebean_get_container`(), newValue)
        this.container = newValue
    }

    protected fun `_ebean_getni_container`(): GenericContainerDB? {
        return this.container
    }

    protected fun `_ebean_setni_container`(newValue: GenericContainerDB?) {
        this.container = newValue
        `_ebean_intercept`!!.setLoadedProperty(2)
    }

    protected fun `_ebean_get_user`(): UserDB? {
        `_ebean_intercept`!!.preGetter(3)
        return user
    }

    protected fun `_ebean_set_user`(newValue: UserDB?) {
        `_ebean_intercept`!!.preSetter(true, 3, this.`_ebean_get_user`(), newValue)
        this.user = newValue
    }

    protected fun `_ebean_getni_user`(): UserDB? {
        return this.user
    }

    protected fun `_ebean_setni_user`(newValue: UserDB?) {
        this.user = newValue
        `_ebean_intercept`!!.setLoadedProperty(3)
    }

    /**
     * Raw read by position in _ebean_props order, with no intercept call, so an unloaded property
     * comes back as it stands. Any index outside 0..3 throws.
     */
    public override fun `_ebean_getField`(i: Int): Any? {
        when (i) {
            0 -> return this.id
            1 -> return this.version
            2 -> return this.container
            3 -> return this.user
        }
        throw RuntimeException("Invalid index $i")
    }

    /**
     * Same positions, but read through the intercepted getters, so the intercept sees each read.
     */
    public override fun `_ebean_getFieldIntercept`(i: Int): Any? {
        when (i) {
            0 -> return this.`_ebean_get_id`()
            1 -> return this.`_ebean_get_version`()
            2 -> return this.`_ebean_get_container`()
            3 -> return this.`_ebean_get_user`()
        }
        throw RuntimeException("Invalid index $i")
    }

    /**
     * Positional write through the setni accessors: it marks the property loaded and skips
     * preSetter. A null for id or version (positions 0 and 1) fails its cast, while container and
     * user accept null.
     */
    public override fun `_ebean_setField`(i: Int, o: Any?) {
        when (i) {
            0 -> { this.`_ebean_setni_id`(o as Long)
                return }
            1 -> { this.`_ebean_setni_version`(o as Long)
                return }
            2 -> { this.`_ebean_setni_container`(o as GenericContainerDB?)
                return }
            3 -> { this.`_ebean_setni_user`(o as UserDB?)
                return }
        }
        throw RuntimeException("Invalid index $i")
    }

    /**
     * Positional write through the intercepted setters, so preSetter sees each change.
     */
    public override fun `_ebean_setFieldIntercept`(i: Int, o: Any?) {
        when (i) {
            0 -> { this.`_ebean_set_id`(o as Long)
                return }
            1 -> { this.`_ebean_set_version`(o as Long)
                return }
            2 -> { this.`_ebean_set_container`(o as GenericContainerDB?)
                return }
            3 -> { this.`_ebean_set_user`(o as UserDB?)
                return }
        }
        throw RuntimeException("Invalid index $i")
    }

    /**
     * Builds an unsaved config with a random id that is already bound to the given user.
     */
    public constructor(user: UserDB): this() {
        this.setUser(user)
    }

    /**
     * Cached identity for equals and hashCode; it is marked transient on the JVM, so serialization
     * leaves it out.
     */
    @Transient
    @JvmField
    protected var `_ebean_identity`: Any? = null
    /**
     * Computes the identity once under the instance lock and then keeps it. The identity is the id
     * if that is non-zero, otherwise a new Object. Later id changes therefore leave equals and
     * hashCode unchanged. Example: two instances first read with id 42 are equal, while an
     * instance read with id 0 equals only itself.
     */
    private fun `_ebean_getIdentity`(): Any? {
        synchronized(this) {
            if (`_ebean_identity` != null) {
                return `_ebean_identity`
            }
            if (this.`_ebean_get_id`() != 0L) {
                `_ebean_identity` = this.`_ebean_get_id`()
            } else {
                `_ebean_identity` = Any()
            }
            return `_ebean_identity`
        }
    }

    /**
     * Returns false for null and for a different runtime class, true for the same reference, and
     * otherwise compares the cached identities of both sides.
     */
    public override fun equals(obj: Any?): Boolean {
        if (obj == null) {
            return false
        }
        if (!(this.javaClass == obj.javaClass)) {
            return false
        }
        if (obj === this) {
            return true
        }
        return this.`_ebean_getIdentity`() == (obj as ConfigDB).`_ebean_getIdentity`()
    }

    /**
     * Uses the same cached identity as equals, so equal instances hash alike.
     */
    public override fun hashCode(): Int {
        return this.`_ebean_getIdentity`().hashCode()
    }

    /**
     * The class has no embedded properties, so there is nothing to mark here, and nothing embedded
     * can be new or dirty.
     */
    public override fun `_ebean_setEmbeddedLoaded`() {
    }

    public override fun `_ebean_isEmbeddedNewOrDirty`(): Boolean {
        return false
    }

    public override fun `_ebean_newInstance`(): Any {
        return ConfigDB()
    }

    /**
     * Read-only instance: installs InterceptReadOnly and, unlike the public constructor, assigns
     * no id, so id stays 0 until it is set. The parameter only selects this overload.
     */
    protected constructor(ignore: EntityBean?) {
        `_ebean_intercept` = InterceptReadOnly(this)
    }

    /**
     * The cast to EntityBean? selects the protected read-only constructor.
     */
    public override fun `_ebean_newInstanceReadOnly`(): Any {
        return ConfigDB(null as EntityBean?)
    }

    public override fun toString(): String {
        val sb: ToStringBuilder = ToStringBuilder()
        this.toString(sb)
        return sb.toString()
    }

    /**
     * Reads the raw fields, so printing does not call the intercept or load anything.
     */
    public override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("id", this.id)
        sb.add("version", this.version)
        sb.add("container", this.container)
        sb.add("user", this.user)
        sb.end()
    }

    /**
     * Holds the property names in position order and one ProfileLocation. init creates the
     * ProfileLocation through initProfileLocations, so the lateinit field is set before get can
     * use it.
     */
    public companion object : EnhancedTransactional {
        @JvmField
        public val _ebean_props: Array<String>;
        init {
            _ebean_props = arrayOf("id", "version", "container", "user")

            initProfileLocations()
        }

        private lateinit var profileLocation: ProfileLocation

        // Returns the stored config of the user, or a new unsaved one.
        public fun get(user: UserDB): ConfigDB {
            // Queries through QConfigDB with the profile location attached, filters on user
            // equality and expects at most one row.
            return QConfigDB().setProfileLocation(profileLocation).user.eq(user).findOne() ?: ConfigDB(user)
        }

        private fun initProfileLocations() {
            this.profileLocation = ProfileLocation.create()
        }
    }
}
