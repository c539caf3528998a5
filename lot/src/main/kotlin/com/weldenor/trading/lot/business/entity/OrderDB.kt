package com.weldenor.trading.lot.business.entity

import io.ebean.annotation.NotNull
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
import jakarta.persistence.Table
import jakarta.persistence.Version

import java.lang.reflect.Field

import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * An order placed for a trade: its ident, its content as text and when it was created, filled,
 * canceled or found missing; account is the account number it was placed for.
 *
 * Ebean enhancement written out by hand like its siblings (AccountDB, ExecutionDB): every _ebean_*
 * accessor addresses a property by its position in _ebean_props, 0 for uuid through 9 for trade;
 * adding, removing or reordering a field means renumbering them all together. The build does not
 * enhance it again (it implements EntityBean).
 */
@Entity
@Table(name = "order")
class OrderDB : EntityBean {

    /**
     * Nullable though getUuid returns Uuid: a read-only instance has no id until index 0 is
     * loaded, and the raw accessors must be able to hold that null.
     */
    @Id
    @NotNull
    @Suppress("PropertyName")
    private var uuid: Uuid? = null

    /**
     * JPA optimistic-locking version at index 1; Ebean compares it on update, so saving a stale
     * copy fails rather than overwriting a newer row.
     */
    @Version
    @Suppress("PropertyName")
    private var version: Long = 0

    /**
     * Kept nullable for fresh and read-only instances; getIdent turns a null into
     * UninitializedPropertyAccessException, as an unset lateinit would.
     */
    @NotNull
    @Suppress("PropertyName")
    var ident: String? = null
        // Callers read and write ident as a property: both go through the interception, so a
        // change is marked dirty and saved, and an unloaded value is fetched. Raw access goes
        // through IDENT_FIELD; the JVM names keep clear of getIdent/setIdent below.
        @JvmName("_ebean_prop_getIdent") get() {
            _ebean_intercept.preGetter(2)
            return field
        }
        @JvmName("_ebean_prop_setIdent") set(value) {
            // Reading ident here runs the getter above, so the old value is loaded before
            // preSetter compares it with the new one.
            _ebean_intercept.preSetter(true, 2, ident, value)
            field = value
        }

    @NotNull
    @Suppress("PropertyName")
    var content: String? = null
        // Callers read and write content as a property: both go through the interception, so a
        // change is marked dirty and saved, and an unloaded value is fetched. Raw access goes
        // through CONTENT_FIELD; the JVM names keep clear of getContent/setContent below.
        @JvmName("_ebean_prop_getContent") get() {
            _ebean_intercept.preGetter(3)
            return field
        }
        @JvmName("_ebean_prop_setContent") set(value) {
            // As with ident, reading content here calls the getter and loads the old value first.
            _ebean_intercept.preSetter(true, 3, content, value)
            field = value
        }

    @Suppress("PropertyName")
    private var filled: Instant? = null

    @Suppress("PropertyName")
    private var canceled: Instant? = null

    @Suppress("PropertyName")
    private var created: Instant? = null

    @Column(name = "missing_since")
    @Suppress("PropertyName")
    private var missingSince: Instant? = null

    /**
     * length = 64 only shapes the column; the setter does not check it.
     */
    @Column(length = 64)
    @Suppress("PropertyName")
    private var account: String? = null

    /**
     * Owning side of TradeDB.orders, which is mappedBy "trade": the trade_id column is written
     * from this field, not from that list.
     */
    @ManyToOne
    @JoinColumn(name = "trade_id")
    @Suppress("PropertyName")
    private var trade: TradeDB? = null

    fun getUuid(): Uuid {
        // Throws only on a read-only instance whose id is not loaded yet.
        return _ebean_get_uuid()!!
    }
    fun setUuid(value: Uuid) {
        _ebean_set_uuid(value)
    }

    fun getVersion(): Long {
        return _ebean_get_version()
    }
    fun setVersion(value: Long) {
        _ebean_set_version(value)
    }

    fun getIdent(): String {
        return _ebean_get_ident()
            ?: throw UninitializedPropertyAccessException("lateinit property ident has not been initialized")
    }
    fun setIdent(value: String) {
        _ebean_set_ident(value)
    }

    fun getContent(): String {
        return _ebean_get_content()
            ?: throw UninitializedPropertyAccessException("lateinit property content has not been initialized")
    }
    fun setContent(value: String) {
        _ebean_set_content(value)
    }

    fun getFilled(): Instant? {
        return _ebean_get_filled()
    }
    fun setFilled(value: Instant?) {
        _ebean_set_filled(value)
    }

    fun getCanceled(): Instant? {
        return _ebean_get_canceled()
    }
    fun setCanceled(value: Instant?) {
        _ebean_set_canceled(value)
    }

    fun getCreated(): Instant? {
        return _ebean_get_created()
    }
    fun setCreated(value: Instant?) {
        _ebean_set_created(value)
    }

    fun getMissingSince(): Instant? {
        return _ebean_get_missingSince()
    }
    fun setMissingSince(value: Instant?) {
        _ebean_set_missingSince(value)
    }

    fun getAccount(): String? {
        return _ebean_get_account()
    }
    fun setAccount(value: String?) {
        _ebean_set_account(value)
    }

    fun getTrade(): TradeDB? {
        return _ebean_get_trade()
    }
    fun setTrade(value: TradeDB?) {
        _ebean_set_trade(value)
    }

    /**
     * Identity is the uuid alone, with an exact class match, so a subclass instance is never
     * equal to a plain OrderDB.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as OrderDB
        // Two instances whose ids are both unloaded compare equal, since null == null.
        return _ebean_get_uuid() == other._ebean_get_uuid()
    }
    override fun hashCode(): Int {
        // Instances from the public constructor always have a random uuid, so the hash is set
        // from creation; a read-only instance before its id is loaded throws here.
        return _ebean_get_uuid()!!.hashCode()
    }

    /**
     * Assigned first in each constructor; every accessor goes through it, so touching a property
     * before that throws UninitializedPropertyAccessException.
     */
    @Suppress("PropertyName", "IdentifierGrammar")
    protected lateinit var _ebean_intercept: EntityBeanIntercept

    @Transient
    @Suppress("PropertyName")
    protected var _ebean_identity: Any? = null

    override fun _ebean_getPropertyNames(): Array<String> {
        return _ebean_props
    }

    override fun _ebean_getPropertyName(pos: Int): String {
        return _ebean_props[pos]
    }

    /**
     * The random uuid is assigned through the intercepting setter, so a fresh bean already has its
     * id before it is first saved.
     */
    constructor() {
        _ebean_intercept = InterceptReadWrite(this)
        // Must follow the intercept assignment above, since the setter calls into the intercept.
        _ebean_set_uuid(Uuid.random())
    }

    /**
     * Read-only instance without uuid, reached through _ebean_newInstanceReadOnly; the parameter
     * only tells it apart from the public constructor.
     */
    protected constructor(ignore: EntityBean?) {
        _ebean_intercept = InterceptReadOnly(this)
    }

    override fun _ebean_getIntercept(): EntityBeanIntercept {
        return _ebean_intercept
    }

    override fun _ebean_intercept(): EntityBeanIntercept {
        return _ebean_intercept
    }

    protected fun _ebean_get_uuid(): Uuid? {
        // The id getter calls preGetId rather than preGetter, so reading it loads nothing.
        _ebean_intercept.preGetId()
        return uuid
    }

    protected fun _ebean_set_uuid(newValue: Uuid?) {
        _ebean_intercept.preSetter(false, 0, uuid, newValue)
        uuid = newValue
    }

    protected fun _ebean_getni_uuid(): Uuid? {
        return uuid
    }

    protected fun _ebean_setni_uuid(newValue: Uuid?) {
        uuid = newValue
        // Assigned raw and only flagged as loaded: no old value is compared and nothing becomes
        // dirty.
        _ebean_intercept.setLoadedProperty(0)
    }

    protected fun _ebean_get_version(): Long {
        _ebean_intercept.preGetter(1)
        return version
    }

    protected fun _ebean_set_version(newValue: Long) {
        // The old value comes from _ebean_get_version, which calls preGetter(1) first; the setters
        // of indices 4 to 9 do the same.
        _ebean_intercept.preSetter(true, 1, _ebean_get_version(), newValue)
        version = newValue
    }

    protected fun _ebean_getni_version(): Long {
        return version
    }

    protected fun _ebean_setni_version(newValue: Long) {
        version = newValue
        _ebean_intercept.setLoadedProperty(1)
    }

    // The property accessors of ident intercept; these two pass the interception on to them.
    protected fun _ebean_get_ident(): String? {
        return ident
    }

    protected fun _ebean_set_ident(newValue: String?) {
        ident = newValue
    }

    protected fun _ebean_getni_ident(): String? {
        // Read through the Field so the Kotlin getter, which calls preGetter(2) and may load, is
        // bypassed.
        return IDENT_FIELD.get(this) as String?
    }

    protected fun _ebean_setni_ident(newValue: String?) {
        // Written through the Field, since assigning ident would run preSetter and mark a hydrated
        // value dirty.
        IDENT_FIELD.set(this, newValue)
        _ebean_intercept.setLoadedProperty(2)
    }

    // The property accessors of content intercept; these two pass the interception on to them.
    protected fun _ebean_get_content(): String? {
        return content
    }

    protected fun _ebean_set_content(newValue: String?) {
        content = newValue
    }

    protected fun _ebean_getni_content(): String? {
        return CONTENT_FIELD.get(this) as String?
    }

    protected fun _ebean_setni_content(newValue: String?) {
        CONTENT_FIELD.set(this, newValue)
        _ebean_intercept.setLoadedProperty(3)
    }

    protected fun _ebean_get_filled(): Instant? {
        _ebean_intercept.preGetter(4)
        return filled
    }

    protected fun _ebean_set_filled(newValue: Instant?) {
        _ebean_intercept.preSetter(true, 4, _ebean_get_filled(), newValue)
        filled = newValue
    }

    protected fun _ebean_getni_filled(): Instant? {
        return filled
    }

    protected fun _ebean_setni_filled(newValue: Instant?) {
        filled = newValue
        _ebean_intercept.setLoadedProperty(4)
    }

    protected fun _ebean_get_canceled(): Instant? {
        _ebean_intercept.preGetter(5)
        return canceled
    }

    protected fun _ebean_set_canceled(newValue: Instant?) {
        _ebean_intercept.preSetter(true, 5, _ebean_get_canceled(), newValue)
        canceled = newValue
    }

    protected fun _ebean_getni_canceled(): Instant? {
        return canceled
    }

    protected fun _ebean_setni_canceled(newValue: Instant?) {
        canceled = newValue
        _ebean_intercept.setLoadedProperty(5)
    }

    protected fun _ebean_get_created(): Instant? {
        _ebean_intercept.preGetter(6)
        return created
    }

    protected fun _ebean_set_created(newValue: Instant?) {
        _ebean_intercept.preSetter(true, 6, _ebean_get_created(), newValue)
        created = newValue
    }

    protected fun _ebean_getni_created(): Instant? {
        return created
    }

    protected fun _ebean_setni_created(newValue: Instant?) {
        created = newValue
        _ebean_intercept.setLoadedProperty(6)
    }

    protected fun _ebean_get_missingSince(): Instant? {
        _ebean_intercept.preGetter(7)
        return missingSince
    }

    protected fun _ebean_set_missingSince(newValue: Instant?) {
        _ebean_intercept.preSetter(true, 7, _ebean_get_missingSince(), newValue)
        missingSince = newValue
    }

    protected fun _ebean_getni_missingSince(): Instant? {
        return missingSince
    }

    protected fun _ebean_setni_missingSince(newValue: Instant?) {
        missingSince = newValue
        _ebean_intercept.setLoadedProperty(7)
    }

    protected fun _ebean_get_account(): String? {
        _ebean_intercept.preGetter(8)
        return account
    }

    protected fun _ebean_set_account(newValue: String?) {
        _ebean_intercept.preSetter(true, 8, _ebean_get_account(), newValue)
        account = newValue
    }

    protected fun _ebean_getni_account(): String? {
        return account
    }

    protected fun _ebean_setni_account(newValue: String?) {
        account = newValue
        _ebean_intercept.setLoadedProperty(8)
    }

    protected fun _ebean_get_trade(): TradeDB? {
        _ebean_intercept.preGetter(9)
        return trade
    }

    protected fun _ebean_set_trade(newValue: TradeDB?) {
        _ebean_intercept.preSetter(true, 9, _ebean_get_trade(), newValue)
        trade = newValue
    }

    protected fun _ebean_getni_trade(): TradeDB? {
        return trade
    }

    protected fun _ebean_setni_trade(newValue: TradeDB?) {
        trade = newValue
        _ebean_intercept.setLoadedProperty(9)
    }

    /**
     * Raw field read by property index with no interception; a list may come back null.
     */
    override fun _ebean_getField(n: Int): Any? {
        return when (n) {
            0 -> uuid
            1 -> version
            // Indices 2 and 3 use the reflective getni readers; naming ident or content here would
            // call their intercepting getters.
            2 -> _ebean_getni_ident()
            3 -> _ebean_getni_content()
            4 -> filled
            5 -> canceled
            6 -> created
            7 -> missingSince
            8 -> account
            9 -> trade
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    override fun _ebean_getFieldIntercept(n: Int): Any? {
        return when (n) {
            // Unlike _ebean_getField, each branch here may trigger a lazy load of an unloaded
            // property.
            0 -> _ebean_get_uuid()
            1 -> _ebean_get_version()
            2 -> _ebean_get_ident()
            3 -> _ebean_get_content()
            4 -> _ebean_get_filled()
            5 -> _ebean_get_canceled()
            6 -> _ebean_get_created()
            7 -> _ebean_get_missingSince()
            8 -> _ebean_get_account()
            9 -> _ebean_get_trade()
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Used when hydrating from the database: marks properties loaded, not dirty. A null value for a
     * non-null field fails its cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun _ebean_setField(n: Int, value: Any?) {
        when (n) {
            0 -> _ebean_setni_uuid(value as Uuid?)
            1 -> _ebean_setni_version(value as Long)
            2 -> _ebean_setni_ident(value as String?)
            3 -> _ebean_setni_content(value as String?)
            4 -> _ebean_setni_filled(value as Instant?)
            5 -> _ebean_setni_canceled(value as Instant?)
            6 -> _ebean_setni_created(value as Instant?)
            7 -> _ebean_setni_missingSince(value as Instant?)
            8 -> _ebean_setni_account(value as String?)
            9 -> _ebean_setni_trade(value as TradeDB?)
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Same index map as _ebean_setField, but changes are recorded as dirty for the next update.
     */
    @Suppress("UNCHECKED_CAST")
    override fun _ebean_setFieldIntercept(n: Int, value: Any?) {
        // Each branch reads the old value through an intercepting getter, which may load it first.
        when (n) {
            0 -> _ebean_set_uuid(value as Uuid?)
            1 -> _ebean_set_version(value as Long)
            2 -> _ebean_set_ident(value as String?)
            3 -> _ebean_set_content(value as String?)
            4 -> _ebean_set_filled(value as Instant?)
            5 -> _ebean_set_canceled(value as Instant?)
            6 -> _ebean_set_created(value as Instant?)
            7 -> _ebean_set_missingSince(value as Instant?)
            8 -> _ebean_set_account(value as String?)
            9 -> _ebean_set_trade(value as TradeDB?)
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * OrderDB has no embedded properties, so there is nothing to mark loaded and nothing embedded
     * can be dirty.
     */
    override fun _ebean_setEmbeddedLoaded() {
    }

    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    override fun _ebean_newInstance(): Any {
        // Uses the public constructor, so every new instance gets a fresh random uuid.
        return OrderDB()
    }

    override fun _ebean_newInstanceReadOnly(): Any {
        return OrderDB(null)
    }

    override fun toString(): String {
        val s = ToStringBuilder()
        toString(s)
        return s.toString()
    }

    /**
     * Raw fields only, so printing never triggers interception or lazy loading; the lists and the
     * back references are left out.
     */
    override fun toString(s: ToStringBuilder) {
        s.start(this)
        s.add("uuid", uuid)
        s.add("version", version)
        s.add("ident", _ebean_getni_ident())
        s.add("content", _ebean_getni_content())
        s.add("filled", filled)
        s.add("canceled", canceled)
        s.add("created", created)
        s.add("missingSince", missingSince)
        s.add("account", account)
        // TradeDB.toString adds no orders, so printing an order's trade does not lead back to this
        // order.
        s.add("trade", trade)
        s.end()
    }

    /**
     * _ebean_props lists the names in exactly the index order used by every accessor above.
     */
    companion object {
        /** Raw access to the ident field, whose property accessors intercept. */
        private val IDENT_FIELD: Field = OrderDB::class.java.getDeclaredField("ident").apply { isAccessible = true }

        /** Raw access to the content field, whose property accessors intercept. */
        private val CONTENT_FIELD: Field = OrderDB::class.java.getDeclaredField("content").apply { isAccessible = true }

        /**
         * e.g. "content" at position 3 matches preGetter(3), preSetter(true, 3, …) and
         * setLoadedProperty(3).
         */
        @JvmField
        var _ebean_props: Array<String> = arrayOf("uuid", "version", "ident", "content", "filled", "canceled", "created", "missingSince", "account", "trade")
    }
}
