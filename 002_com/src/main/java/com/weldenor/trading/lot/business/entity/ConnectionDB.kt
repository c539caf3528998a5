/*
 * Stores a user's connection settings in the connection table: a caption, a ConnectionTypeDB, an
 * auto-connect flag, an optional link to a GenericContainerDB and the owning user. As in ConfigDB,
 * public getters and setters go through _ebean_get_/_ebean_set_ accessors that notify the Ebean
 * intercept. The _ebean_getni_/_ebean_setni_ accessors write the raw field and mark it loaded. The
 * positional accessors use positions 0 to 6 in _ebean_props order. Unlike ConfigDB, equality and
 * hashing read the current id on each call instead of caching an identity, and isNew reports the
 * intercept's new state.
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

import java.util.Objects

import kotlin.random.Random

@Entity
@Table(name = "connection")
public class ConnectionDB : EntityBean {
    @Id
    private var id: Long = 0

    @Version
    private var version: Long = 0

    /**
     * As a public field, direct writes skip the intercept; getCaption and setCaption go through
     * it.
     */
    @JvmField
    public var caption: String? = null

    // Null-tolerant view of the caption; assigning null leaves it unchanged.
    public var captionNullable: String? get() {
        // Checking _ebean_get_caption first avoids the exception getCaption throws for null; a
        // non-null caption is then read through the intercept a second time.
        return if (this._ebean_get_caption() != null) {
            this.getCaption()
        } else {
            null
        }
    }

    set(value) {
        value?.let { this.setCaption(it) }
    }

    /**
     * Holds a ConnectionTypeDB constant; getType throws when it is null.
     */
    @JvmField
    public var type: ConnectionTypeDB? = null

    /**
     * Mapped to the auto_connect column; a new instance starts at false.
     */
    @Column(name = "auto_connect")
    private var autoConnect: Boolean = false

    /**
     * Inverse one-to-one owned by GenericContainerDB's connection property. Unlike user and type,
     * its getter returns null instead of throwing.
     */
    @OneToOne(mappedBy = "connection")
    private var genericContainer: GenericContainerDB? = null

    /**
     * Many connections can share one user; the user_id column holds the link.
     */
    @ManyToOne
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
     * Throws when the caption is null; captionNullable offers a read that does not throw.
     */
    public fun getCaption(): String {
        return this.`_ebean_get_caption`()
            ?: throw UninitializedPropertyAccessException("lateinit property caption has not been initialized")
    }

    public fun setCaption(s: String) {
        this.`_ebean_set_caption`(s)
    }

    public fun getType(): ConnectionTypeDB {
        return this.`_ebean_get_type`()
            ?: throw UninitializedPropertyAccessException("lateinit property type has not been initialized")
    }

    public fun setType(db: ConnectionTypeDB) {
        this.`_ebean_set_type`(db)
    }

    public fun getAutoConnect(): Boolean {
        return this.`_ebean_get_autoConnect`()
    }

    public fun setAutoConnect(z: Boolean) {
        this.`_ebean_set_autoConnect`(z)
    }

    /**
     * Nullable on purpose: a connection may have no container.
     */
    public fun getGenericContainer(): GenericContainerDB? {
        return this.`_ebean_get_genericContainer`()
    }

    public fun setGenericContainer(db: GenericContainerDB?) {
        this.`_ebean_set_genericContainer`(db)
    }

    public fun getUser(): UserDB {
        return this.`_ebean_get_user`()
            ?: throw UninitializedPropertyAccessException("lateinit property user has not been initialized")
    }

    public fun setUser(db: UserDB) {
        this.`_ebean_set_user`(db)
    }

    public override fun `_ebean_getPropertyNames`(): Array<String> {
        return ConnectionDB._ebean_props
    }

    /**
     * Equal for the same reference, or for the same runtime class with the same id read through
     * the intercept. A null other fails the class check. Example: two instances with id 7 are
     * equal even if their captions differ.
     */
    public override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (this.javaClass != (other?.javaClass)) {
            return false
        }
        return this._ebean_get_id() == (other as ConnectionDB)._ebean_get_id()
    }

    /**
     * Follows the current id, so an instance whose id changes after it was put in a hash-based
     * collection stays under its old hash.
     */
    public override fun hashCode(): Int {
        return this._ebean_get_id().hashCode()
    }

    public fun isNew(): Boolean {
        // The !! makes this throw when no intercept is installed; otherwise the intercept decides
        // whether the bean is new.
        return Objects.requireNonNull<ConnectionDB>(this)._ebean_getIntercept()!!.isNew()
    }

    public override fun `_ebean_getPropertyName`(pos: Int): String {
        return ConnectionDB._ebean_props[pos]
    }

    @JvmField
    protected var `_ebean_intercept`: EntityBeanIntercept? = null

    @Transient
    @JvmField
    protected var `_ebean_identity`: Any? = null

    public override fun `_ebean_getIntercept`(): EntityBeanIntercept? {
        return `_ebean_intercept`
    }

    /**
     * Creates a read-write intercept if none exists; _ebean_getIntercept returns null instead.
     */
    public override fun `_ebean_intercept`(): EntityBeanIntercept {
        if (`_ebean_intercept`  == null) {
            `_ebean_intercept` = InterceptReadWrite(this)
        }
        return `_ebean_intercept`!!
    }

    /**
     * Assigns a random id at once through the intercept, so equals and hashCode have an id before
     * any save.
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
        // Passes the raw field as the old value; the other setters read the old value through
        // their intercepted getter.
        `_ebean_intercept`!!.preSetter(false, 0, this.id, newValue)
        this.id = newValue
    }

    protected fun `_ebean_getni_id`(): Long {
        return this.id
    }

    /**
     * Loading path: sets the value and marks position 0 loaded without calling preSetter.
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
        // Reading the old value through _ebean_get_version runs preGetter(1) before preSetter sees
        // the old and new values.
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

    protected fun `_ebean_get_caption`(): String? {
        `_ebean_intercept`!!.preGetter(2)
        return caption
    }

    protected fun `_ebean_set_caption`(newValue: String?) {
        `_ebean_intercept`!!.preSetter(true, 2, this.`_ebean_get_caption`(), newValue)
        this.caption = newValue
    }

    protected fun `_ebean_getni_caption`(): String? {
        return this.caption
    }

    protected fun `_ebean_setni_caption`(newValue: String?) {
        this.caption = newValue
        `_ebean_intercept`!!.setLoadedProperty(2)
    }

    protected fun `_ebean_get_type`(): ConnectionTypeDB? {
        `_ebean_intercept`!!.preGetter(3)
        return type
    }

    protected fun `_ebean_set_type`(newValue: ConnectionTypeDB?) {
        `_ebean_intercept`!!.preSetter(true, 3, this.`_ebean_get_type`(), newValue)
        this.type = newValue
    }

    protected fun `_ebean_getni_type`(): ConnectionTypeDB? {
        return this.type
    }

    protected fun `_ebean_setni_type`(newValue: ConnectionTypeDB?) {
        this.type = newValue
        `_ebean_intercept`!!.setLoadedProperty(3)
    }

    protected fun `_ebean_get_autoConnect`(): Boolean {
        `_ebean_intercept`!!.preGetter(4)
        return autoConnect
    }

    protected fun `_ebean_set_autoConnect`(newValue: Boolean) {
        // The old value comes from the intercepted getter, so preGetter(4) runs before preSetter
        // compares the flags.
        `_ebean_intercept`!!.preSetter(true, 4, this.`_ebean_get_autoConnect`(), newValue)
        this.autoConnect = newValue
    }

    protected fun `_ebean_getni_autoConnect`(): Boolean {
        return this.autoConnect
    }

    protected fun `_ebean_setni_autoConnect`(newValue: Boolean) {
        this.autoConnect = newValue
        `_ebean_intercept`!!.setLoadedProperty(4)
    }

    protected fun `_ebean_get_genericContainer`(): GenericContainerDB? {
        `_ebean_intercept`!!.preGetter(5)
        return genericContainer
    }

    protected fun `_ebean_set_genericContainer`(newValue: GenericContainerDB?) {
        `_ebean_intercept`!!.preSetter(true, 5, this.`_ebean_get_genericContainer`(), newValue)
        this.genericContainer = newValue
    }

    protected fun `_ebean_getni_genericContainer`(): GenericContainerDB? {
        return this.genericContainer
    }

    protected fun `_ebean_setni_genericContainer`(newValue: GenericContainerDB?) {
        this.genericContainer = newValue
        `_ebean_intercept`!!.setLoadedProperty(5)
    }

    protected fun `_ebean_get_user`(): UserDB? {
        `_ebean_intercept`!!.preGetter(6)
        return user
    }

    protected fun `_ebean_set_user`(newValue: UserDB?) {
        `_ebean_intercept`!!.preSetter(true, 6, this.`_ebean_get_user`(), newValue)
        this.user = newValue
    }

    protected fun `_ebean_getni_user`(): UserDB? {
        return this.user
    }

    protected fun `_ebean_setni_user`(newValue: UserDB?) {
        this.user = newValue
        `_ebean_intercept`!!.setLoadedProperty(6)
    }

    /**
     * Raw positional read in _ebean_props order with no intercept call; any index outside 0..6
     * throws.
     */
    public override fun `_ebean_getField`(i: Int): Any? {
        when (i) {
            0 -> return this.id
            1 -> return this.version
            2 -> return this.caption
            3 -> return this.type
            4 -> return this.autoConnect
            5 -> return this.genericContainer
            6 -> return this.user
        }
        throw RuntimeException("Invalid index $i")
    }

    /**
     * Same positions through the intercepted getters, so the intercept sees each read.
     */
    public override fun `_ebean_getFieldIntercept`(i: Int): Any? {
        when (i) {
            0 -> return this.`_ebean_get_id`()
            1 -> return this.`_ebean_get_version`()
            2 -> return this.`_ebean_get_caption`()
            3 -> return this.`_ebean_get_type`()
            4 -> return this.`_ebean_get_autoConnect`()
            5 -> return this.`_ebean_get_genericContainer`()
            6 -> return this.`_ebean_get_user`()
        }
        throw RuntimeException("Invalid index $i")
    }

    /**
     * Positional write through the setni accessors, marking the property loaded without preSetter.
     * A null fails the cast at positions 0, 1 and 4 (id, version, autoConnect), while the other
     * positions accept null.
     */
    public override fun `_ebean_setField`(i: Int, o: Any?) {
        when (i) {
            0 -> { this.`_ebean_setni_id`(o as Long)
                return }
            1 -> { this.`_ebean_setni_version`(o as Long)
                return }
            2 -> { this.`_ebean_setni_caption`(o as String?)
                return }
            3 -> { this.`_ebean_setni_type`(o as ConnectionTypeDB?)
                return }
            4 -> { this.`_ebean_setni_autoConnect`(o as Boolean)
                return }
            5 -> { this.`_ebean_setni_genericContainer`(o as GenericContainerDB?)
                return }
            6 -> { this.`_ebean_setni_user`(o as UserDB?)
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
            2 -> { this.`_ebean_set_caption`(o as String?)
                return }
            3 -> { this.`_ebean_set_type`(o as ConnectionTypeDB?)
                return }
            4 -> { this.`_ebean_set_autoConnect`(o as Boolean)
                return }
            5 -> { this.`_ebean_set_genericContainer`(o as GenericContainerDB?)
                return }
            6 -> { this.`_ebean_set_user`(o as UserDB?)
                return }
        }
        throw RuntimeException("Invalid index $i")
    }

    /**
     * The class has no embedded properties, so nothing is marked here, and nothing embedded can be
     * new or dirty.
     */
    public override fun `_ebean_setEmbeddedLoaded`() {
    }

    public override fun `_ebean_isEmbeddedNewOrDirty`(): Boolean {
        return false
    }

    public override fun `_ebean_newInstance`(): Any {
        return ConnectionDB()
    }

    /**
     * Read-only instance: installs InterceptReadOnly and assigns no id, so id stays 0. The
     * parameter only selects this overload.
     */
    protected constructor(ignore: EntityBean?) {
        `_ebean_intercept` = InterceptReadOnly(this)
    }

    /**
     * The cast to EntityBean? selects the protected read-only constructor.
     */
    public override fun `_ebean_newInstanceReadOnly`(): Any {
        return ConnectionDB(null as EntityBean?)
    }

    public override fun toString(): String {
        val sb: ToStringBuilder = ToStringBuilder()
        this.toString(sb)
        return sb.toString()
    }

    /**
     * Reads the raw fields without calling the intercept; the printed order differs from the
     * position order and is for display only.
     */
    public override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("id", this.id)
        sb.add("caption", this.caption)
        sb.add("type", this.type)
        sb.add("autoConnect", this.autoConnect)
        sb.add("version", this.version)
        sb.add("genericContainer", this.genericContainer)
        sb.add("user", this.user)
        sb.end()
    }

    /**
     * Builds an unsaved connection with a random id that already belongs to the given user.
     */
    public constructor(user: UserDB): this() {
        this.setUser(user)
    }

    public companion object {
        @JvmField
        public val _ebean_props: Array<String>;
        init {
            // Names in position order: index i here must match case i of every positional
            // accessor.
            _ebean_props = arrayOf("id", "version", "caption", "type", "autoConnect", "genericContainer", "user")

        }
    }
}
