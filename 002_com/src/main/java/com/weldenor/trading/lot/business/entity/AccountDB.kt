/*
 * Maps the account table to an Ebean entity whose eight properties are each read and written
 * through an EntityBeanIntercept, which tracks loaded and changed state by property index. The
 * public Kotlin properties call _ebean_get_/_ebean_set_ pairs that notify the intercept before
 * touching the backing field. The _getni/_setni pairs and the index-based
 * _ebean_getField/_ebean_setField let fields be filled directly and marked loaded. Indices 0 to 7
 * are shared by _ebean_props, the preGetter/preSetter calls and every when block, so all must stay
 * in one order.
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
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.random.Random

@Entity
@Table(name = "account")
class AccountDB : EntityBean {

  /**
   * Property 0; a fresh read-write instance gets it from Random.nextLong, so it can be any Long,
   * negative or zero included, while read-only instances keep 0 until it is set through
   * _ebean_setField.
   */
  @Id
  private var _id: Long = 0

  @Version
  private var _version: Long = 0

  @JvmField var _caption: String? = null

  private var _description: String? = null

  @JvmField var _broker: String? = null

  /**
   * Inverse side of the relation owned by the account property of AccountExecutionDB; it stays
   * null until first read through _ebean_get_executions.
   */
  @OneToMany(mappedBy = "account") @JvmField var _executions: MutableList<AccountExecutionDB>? = null

  @JoinColumn(name = "user_id") @ManyToOne @JvmField var _user: UserDB? = null

  @OneToOne(mappedBy = "account") private var _genericContainer: GenericContainerDB? = null

  /**
   * Delegates to this() first so the intercept exists and the id is set before setUser runs its
   * preSetter.
   */
  constructor(user: UserDB) : this() {
    setUser(user)
  }

  constructor() {
    _ebean_intercept = InterceptReadWrite(this)
    // Goes through the intercepting setter, so the random id reaches preSetter like any later id
    // change.
    _ebean_set_id(Random.nextLong())
  }

  var id: Long
    get() = _ebean_get_id()
    set(id) {
      _ebean_set_id((id))
    }

  var version: Long
    get() = _ebean_get_version()
    set(version) {
      _ebean_set_version((version))
    }

  /**
   * The null check runs after preGetter(2), so an unloaded caption can load first; a value still
   * null throws instead of returning null.
   */
  var caption: String
    get() = _ebean_get_caption()
      ?: throw UninitializedPropertyAccessException("lateinit property caption has not been initialized")
    set(caption) {
      _ebean_set_caption((caption))
    }

  var description: String?
    get() = _ebean_get_description()
    set(description) {
      _ebean_set_description((description))
    }

  var broker: String
    get() = _ebean_get_broker()
      ?: throw UninitializedPropertyAccessException("lateinit property broker has not been initialized")
    set(broker) {
      _ebean_set_broker((broker))
    }

  /**
   * _ebean_get_executions replaces a null list with an empty BeanList before this null check sees
   * it.
   */
  var executions: MutableList<AccountExecutionDB>
    get() = _ebean_get_executions()
      ?: throw UninitializedPropertyAccessException("lateinit property executions has not been initialized")
    set(executions) {
      _ebean_set_executions((executions))
    }

  fun getUser(): UserDB {
    return _ebean_get_user()
      ?: throw UninitializedPropertyAccessException("lateinit property user has not been initialized")
  }

  fun setUser(user: UserDB) {
    _ebean_set_user((user))
  }

  var genericContainer: GenericContainerDB?
    get() = _ebean_get_genericContainer()
    set(genericContainer) {
      _ebean_set_genericContainer((genericContainer))
    }

  /**
   * Instances are equal only if they have exactly the same class and equal ids; caption, user and
   * the rest are ignored, so two read-only copies both still at id 0 compare equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as AccountDB

    return _ebean_get_id() == other._ebean_get_id()
  }

  override fun hashCode(): Int {
    // Consistent with equals; Long.hashCode folds the id to 32 bits as id xor (id ushr 32), so id
    // 5 hashes to 5.
    return _ebean_get_id().hashCode()
  }

  // Creates a read-only instance.
  protected constructor(ignore: EntityBean?) {
    // Assigns no id, unlike the no-arg constructor, so _id stays 0 until set through
    // _ebean_setField.
    _ebean_intercept = InterceptReadOnly(this)
  }

  override fun _ebean_getPropertyNames(): Array<String> {
    return _ebean_props
  }

  override fun _ebean_getPropertyName(pos: Int): String {
    // pos follows the index order 0 to 7; any other pos throws ArrayIndexOutOfBoundsException.
    return _ebean_props[pos]
  }

  override fun _ebean_getIntercept(): EntityBeanIntercept {
    return _ebean_intercept
  }

  // Lazily creates the intercept if it is missing.
  @Suppress("SENSELESS_COMPARISON")
  override fun _ebean_intercept(): EntityBeanIntercept {
    // Kotlin treats the field as non-null, which the suppression silences; the check covers an
    // instance whose intercept was never assigned.
    if (_ebean_intercept == null) {
      _ebean_intercept = InterceptReadWrite(this)
    }
    return _ebean_intercept
  }

  protected fun _ebean_get_id(): Long {
    // Uses the dedicated preGetId hook rather than preGetter(0).
    _ebean_intercept.preGetId()
    return _id
  }

  protected fun _ebean_set_id(newValue: Long) {
    // Passes false as the first flag, unlike the other scalar setters, and hands preSetter the raw
    // _id rather than reading it through a getter.
    _ebean_intercept.preSetter(false, 0, _id, newValue)
    _id = newValue
  }

  protected fun _ebean_getni_id(): Long {
    return _id
  }

  protected fun _ebean_setni_id(_newValue: Long) {
    _id = _newValue
    // Marks property 0 loaded without recording a change; _ebean_setField routes here.
    _ebean_intercept.setLoadedProperty(0)
  }

  protected fun _ebean_get_version(): Long {
    _ebean_intercept.preGetter(1)
    return _version
  }

  protected fun _ebean_set_version(newValue: Long) {
    // Reads the old value through _ebean_get_version, so preGetter(1) runs before preSetter
    // receives it; each scalar setter below follows this pattern with its own index.
    _ebean_intercept.preSetter(true, 1, _ebean_get_version(), newValue)
    _version = newValue
  }

  protected fun _ebean_getni_version(): Long {
    return _version
  }

  protected fun _ebean_setni_version(_newValue: Long) {
    _version = _newValue
    _ebean_intercept.setLoadedProperty(1)
  }

  protected fun _ebean_get_caption(): String? {
    _ebean_intercept.preGetter(2)
    return _caption
  }

  protected fun _ebean_set_caption(newValue: String?) {
    _ebean_intercept.preSetter(true, 2, _ebean_get_caption(), newValue)
    _caption = newValue
  }

  protected fun _ebean_getni_caption(): String? {
    return _caption
  }

  protected fun _ebean_setni_caption(_newValue: String?) {
    _caption = _newValue
    _ebean_intercept.setLoadedProperty(2)
  }

  protected fun _ebean_get_description(): String? {
    _ebean_intercept.preGetter(3)
    return _description
  }

  protected fun _ebean_set_description(newValue: String?) {
    _ebean_intercept.preSetter(true, 3, _ebean_get_description(), newValue)
    _description = newValue
  }

  protected fun _ebean_getni_description(): String? {
    return _description
  }

  protected fun _ebean_setni_description(_newValue: String?) {
    _description = _newValue
    _ebean_intercept.setLoadedProperty(3)
  }

  protected fun _ebean_get_broker(): String? {
    _ebean_intercept.preGetter(4)
    return _broker
  }

  protected fun _ebean_set_broker(newValue: String?) {
    _ebean_intercept.preSetter(true, 4, _ebean_get_broker(), newValue)
    _broker = newValue
  }

  protected fun _ebean_getni_broker(): String? {
    return _broker
  }

  protected fun _ebean_setni_broker(_newValue: String?) {
    _broker = _newValue
    _ebean_intercept.setLoadedProperty(4)
  }

  protected fun _ebean_get_executions(): MutableList<AccountExecutionDB>? {
    _ebean_intercept.preGetter(5)
    // A null list becomes an empty BeanList and initialisedMany(5) informs the intercept, so
    // callers can add executions without assigning a list first.
    if (_executions == null) {
      _executions = BeanList()
      _ebean_intercept.initialisedMany(5)
    }
    return _executions
  }

  protected fun _ebean_set_executions(newValue: MutableList<AccountExecutionDB>?) {
    // Uses preSetterMany with the raw _executions, so assigning a list does not first create the
    // empty one the getter would.
    _ebean_intercept.preSetterMany(false, 5, _executions, newValue)
    _executions = newValue
  }

  protected fun _ebean_getni_executions(): MutableList<AccountExecutionDB>? {
    return _executions
  }

  protected fun _ebean_setni_executions(_newValue: MutableList<AccountExecutionDB>?) {
    _executions = _newValue
    _ebean_intercept.setLoadedProperty(5)
  }

  protected fun _ebean_get_user(): UserDB? {
    _ebean_intercept.preGetter(6)
    return _user
  }

  protected fun _ebean_set_user(newValue: UserDB?) {
    _ebean_intercept.preSetter(true, 6, _ebean_get_user(), newValue)
    _user = newValue
  }

  protected fun _ebean_getni_user(): UserDB? {
    return _user
  }

  protected fun _ebean_setni_user(_newValue: UserDB?) {
    _user = _newValue
    _ebean_intercept.setLoadedProperty(6)
  }

  protected fun _ebean_get_genericContainer(): GenericContainerDB? {
    _ebean_intercept.preGetter(7)
    return _genericContainer
  }

  protected fun _ebean_set_genericContainer(newValue: GenericContainerDB?) {
    _ebean_intercept.preSetter(true, 7, _ebean_get_genericContainer(), newValue)
    _genericContainer = newValue
  }

  protected fun _ebean_getni_genericContainer(): GenericContainerDB? {
    return _genericContainer
  }

  protected fun _ebean_setni_genericContainer(_newValue: GenericContainerDB?) {
    _genericContainer = _newValue
    _ebean_intercept.setLoadedProperty(7)
  }

  /**
   * Index-to-field map with no interception; it must match _ebean_props and the other three when
   * blocks, so index 6 is user everywhere.
   */
  override fun _ebean_getField(index: Int): Any? {
    return when (index) {
      0 -> _id
      1 -> _version
      2 -> _caption
      3 -> _description
      4 -> _broker
      5 -> _executions
      6 -> _user
      7 -> _genericContainer
      else -> throw RuntimeException("Invalid index $index")
    }
  }

  /**
   * Same map through the intercepting getters, so unloaded properties may load and a null
   * executions comes back as an empty list.
   */
  override fun _ebean_getFieldIntercept(index: Int): Any? {
    return when (index) {
      0 -> _ebean_get_id()
      1 -> _ebean_get_version()
      2 -> _ebean_get_caption()
      3 -> _ebean_get_description()
      4 -> _ebean_get_broker()
      5 -> _ebean_get_executions()
      6 -> _ebean_get_user()
      7 -> _ebean_get_genericContainer()
      else -> throw RuntimeException("Invalid index $index")
    }
  }

  /**
   * value must have the property's type; for indices 0 and 1 a null or non-Long value fails the
   * cast. Fields are marked loaded, with no change recorded.
   */
  override fun _ebean_setField(index: Int, value: Any?) {
    when (index) {
      0 -> _ebean_setni_id(value as Long)
      1 -> _ebean_setni_version(value as Long)
      2 -> _ebean_setni_caption(value as String?)
      3 -> _ebean_setni_description(value as String?)
      4 -> _ebean_setni_broker(value as String?)
      5 -> _ebean_setni_executions(value as MutableList<AccountExecutionDB>?)
      6 -> _ebean_setni_user(value as UserDB?)
      7 -> _ebean_setni_genericContainer(value as GenericContainerDB?)
      else -> throw RuntimeException("Invalid index $index")
    }
  }

  /**
   * Same dispatch through the tracking setters, so each write is reported to preSetter or
   * preSetterMany.
   */
  override fun _ebean_setFieldIntercept(index: Int, value: Any?) {
    when (index) {
      0 -> _ebean_set_id(value as Long)
      1 -> _ebean_set_version(value as Long)
      2 -> _ebean_set_caption(value as String?)
      3 -> _ebean_set_description(value as String?)
      4 -> _ebean_set_broker(value as String?)
      5 -> _ebean_set_executions(value as MutableList<AccountExecutionDB>?)
      6 -> _ebean_set_user(value as UserDB?)
      7 -> _ebean_set_genericContainer(value as GenericContainerDB?)
      else -> throw RuntimeException("Invalid index $index")
    }
  }

  /**
   * None of the eight properties is embedded, so there is nothing to mark and nothing is ever
   * reported new or dirty.
   */
  override fun _ebean_setEmbeddedLoaded() {}

  override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
    return false
  }

  override fun _ebean_newInstance(): Any {
    // A new read-write instance, which also draws a fresh random id.
    return AccountDB()
  }

  override fun _ebean_newInstanceReadOnly(): Any {
    // The cast selects the protected EntityBean? constructor, giving a read-only instance with id
    // 0.
    return AccountDB(null as EntityBean?)
  }

  /**
   * Assigned by every constructor; each accessor calls it before touching its field.
   */
  @JvmField protected var _ebean_intercept: EntityBeanIntercept

  @Transient
  @JvmField
  protected var _ebean_identity: Any? = null

  public override fun toString(): String {
    val sb = ToStringBuilder()
    toString(sb)
    return sb.toString()
  }

  override fun toString(sb: ToStringBuilder) {
    sb.start(this)
    // Reads backing fields directly, so printing never triggers loading; the order differs from
    // the index order, version coming after broker.
    sb.add("id", _id)
    sb.add("caption", _caption)
    sb.add("description", _description)
    sb.add("broker", _broker)
    sb.add("version", _version)
    sb.add("user", _user)
    sb.add("genericContainer", _genericContainer)
    sb.add("executions", _executions)
    sb.end()
  }

  companion object {
    /**
     * Position in this array is the property index used across the class; inserting or reordering
     * a name needs the same change in every when block and in each preGetter/preSetter index.
     */
    @JvmField var _ebean_props: Array<String> = arrayOf(
      "id",
      "version",
      "caption",
      "description",
      "broker",
      "executions",
      "user",
      "genericContainer"
    )
  }
}
