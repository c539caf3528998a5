/*
 * Maps one row of the execution table to an Ebean entity whose public properties never touch their
 * private backing fields directly but go through an EntityBeanIntercept first, so that Ebean can
 * lazy-load unloaded values and record changes. Each persistent property has a fixed index from 0
 * (id) to 16 (accountExecution). The _ebean_props array, the preGetter/preSetter arguments and the
 * index switches in _ebean_getField, _ebean_setField and their intercept variants must all use
 * that same numbering. Four properties (state, size, symbol, trade) are non-null in Kotlin but sit
 * on nullable fields, so reading them before assignment throws. updateNet derives settlementNet
 * from size, price, multiplier, commission and offset.
 */
package com.weldenor.trading.lot.business.entity

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum

import io.ebean.DB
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

import kotlin.random.Random
import kotlin.time.Instant

import kotlinx.datetime.LocalDate

/**
 * Identity rests on the id alone: the public constructor draws a random id, and equals and
 * hashCode compare only that id, so the id should stay fixed while an instance is held in a
 * hash-based set or map.
 */
@Entity
@Table(name = "execution")
public class ExecutionDB : EntityBean {

  /**
   * Reads and writes go through _ebean_get_id/_ebean_set_id so the intercept sees them.
   */
  public var id: Long
    get() = _ebean_get_id()
    set(value) = _ebean_set_id(value)

  /**
   * Primary key, property index 0; the public constructor replaces this 0 with a random Long,
   * which may be negative.
   */
  @Id
  private var _id: Long = 0

  public var version: Long
    get() = _ebean_get_version()
    set(value) = _ebean_set_version(value)

  @Version
  private var _version: Long = 0


  /**
   * Acts like a lateinit property: a null backing field makes the getter throw
   * UninitializedPropertyAccessException, and the setter only accepts non-null values, although
   * Ebean can still load null through _ebean_setField.
   */
  public var state: ExecutionState
    get() = _ebean_get_state() ?: throw UninitializedPropertyAccessException("lateinit property state has not been initialized")
    set(value) {
      _ebean_set_state(value)
    }

  /**
   * Property index 2; updateNet reads it first, so calling updateNet while it is null throws.
   */
  private var _state: ExecutionState? = null

  public var settlementPrice: XBigNum?
    get() = _ebean_get_settlementPrice()
    set(value) = _ebean_set_settlementPrice(value)

  /**
   * Property index 3; while null, updateNet leaves settlementNet unchanged.
   */
  @Column(name = "settlement_price")
  private var _settlementPrice: XBigNum? = null

  /**
   * Same lateinit pattern as state; updateNet multiplies by it once its guard passes, so a missing
   * size throws there.
   */
  public var size: XBigNum
    get() = _ebean_get_size() ?: throw UninitializedPropertyAccessException("lateinit property size has not been initialized")
    set(value) {
      _ebean_set_size(value)
    }

  @NotNull
  private var _size: XBigNum? = null

  public var settlementNet: XBigNum?
    get() = _ebean_get_settlementNet()
    set(value) = _ebean_set_settlementNet(value)

  /**
   * Property index 5; the only value updateNet writes.
   */
  @Column(name = "settlement_net")
  private var _settlementNet: XBigNum? = null


  public var commission: XBigNum?
    get() = _ebean_get_commission()
    set(value) = _ebean_set_commission(value)

  /**
   * Property index 6; updateNet treats null as zero.
   */
  private var _commission: XBigNum? = null

  public var settlementOffset: XBigNum?
    get() = _ebean_get_settlementOffset()
    set(value) = _ebean_set_settlementOffset(value)

  /**
   * Property index 7; updateNet also treats null as zero.
   */
  @Column(name = "settlement_offset")
  private var _settlementOffset: XBigNum? = null

  public var multiplier: XBigNum?
    get() = _ebean_get_multiplier()
    set(value) = _ebean_set_multiplier(value)

  /**
   * Property index 8; while null, updateNet leaves settlementNet unchanged.
   */
  private var _multiplier: XBigNum? = null

  public var executionTimestamp: Instant?
    get() = _ebean_get_executionTimestamp()
    set(value) = _ebean_set_executionTimestamp(value)

  /**
   * Property index 9.
   */
  @Column(name = "execution_timestamp")
  private var _executionTimestamp: Instant? = null

  public var executionOrder: Long?
    get() = _ebean_get_executionOrder()
    set(value) = _ebean_set_executionOrder(value)

  /**
   * Property index 10.
   */
  @Column(name = "execution_order")
  private var _executionOrder: Long? = null

  /**
   * Same lateinit pattern as state.
   */
  public var symbol: String
    get() = _ebean_get_symbol() ?: throw UninitializedPropertyAccessException("lateinit property symbol has not been initialized")
    set(value) {
      _ebean_set_symbol(value)
    }

  /**
   * Property index 11, declared required like size.
   */
  @NotNull
  private var _symbol: String? = null

  public var reportDate: LocalDate?
    get() = _ebean_get_reportDate()
    set(value) = _ebean_set_reportDate(value)

  /**
   * Property index 12.
   */
  @Column(name = "report_date")
  private var _reportDate: LocalDate? = null

  public var step: StepDB?
    get() = _ebean_get_step()
    set(value) = _ebean_set_step(value)

  /**
   * Property index 13; many-to-one reference stored as the step_id column.
   */
  @ManyToOne
  @JoinColumn(name = "step_id")
  private var _step: StepDB? = null


  public var part: PartDB?
    get() = _ebean_get_part()
    set(value) = _ebean_set_part(value)

  /**
   * Property index 14, stored as part_id.
   */
  @ManyToOne
  @JoinColumn(name = "part_id")
  private var _part: PartDB? = null

  /**
   * Same lateinit pattern as state, for the owning trade.
   */
  public var trade: TradeDB
    get() = _ebean_get_trade() ?: throw UninitializedPropertyAccessException("lateinit property trade has not been initialized")
    set(value) {
      _ebean_set_trade(value)
    }
  /**
   * Property index 15, stored as trade_id.
   */
  @ManyToOne
  @JoinColumn(name = "trade_id")
  private var _trade: TradeDB? = null


  public var accountExecution: AccountExecutionDB?
    get() = _ebean_get_accountExecution()
    set(value) = _ebean_set_accountExecution(value)
  /**
   * Property index 16, stored as account_execution_id.
   */
  @ManyToOne
  @JoinColumn(name = "account_execution_id")
  private var _accountExecution: AccountExecutionDB? = null


  /**
   * Creates a writable bean. The intercept has to exist before the id is set, because
   * _ebean_set_id calls into it.
   */
  constructor() {
    this._ebean_intercept = InterceptReadWrite(this)
    // The id is assigned at construction, not by the database, so equals and hashCode already work
    // before the first save.
    this._ebean_set_id(Random.nextLong())
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Comparing runtime classes means an instance of any subclass never equals an ExecutionDB.
    if (javaClass != other?.javaClass) return false

    other as ExecutionDB

    // Uses the intercepted getters, so both sides go through preGetId.
    return _ebean_get_id() == other._ebean_get_id()
  }

  override fun hashCode(): Int = _ebean_get_id().hashCode()

  /**
   * Recomputes settlementNet only when the execution is EXECUTED and both price and multiplier are
   * present; otherwise the stored settlementNet is kept as it is. The state getter runs first and
   * throws if state was never set.
   */
  fun updateNet() {
    if (state == ExecutionState.EXECUTED && settlementPrice != null && multiplier != null) {
      // Net is minus size times price times multiplier, plus commission and offset. Example: size
      // 2, price 100, multiplier 50, commission 3 and no offset give -10000 + 3 + 0 = -9997.
      settlementNet = ((-1).toXBigNum() * size * settlementPrice!! * multiplier!!) + (commission ?: XBigNum.ZERO) + (settlementOffset ?: 0.toXBigNum())
    }
  }

  /**
   * Returns the shared companion array, so its order defines every property index.
   */
  override fun _ebean_getPropertyNames(): Array<out String>? {
    return _ebean_props
  }

  /**
   * An index outside 0..16 throws ArrayIndexOutOfBoundsException.
   */
  override fun _ebean_getPropertyName(propertyIndex: Int): String {
    return _ebean_props[propertyIndex]
  }

  /**
   * Reads the lateinit field directly and throws if it was never assigned, unlike
   * _ebean_intercept().
   */
  override fun _ebean_getIntercept(): EntityBeanIntercept {
    return _ebean_intercept
  }
  /**
   * Holds a read-write intercept for beans from the public constructor and a read-only one for
   * beans from the protected constructor.
   */
  protected open lateinit var _ebean_intercept: EntityBeanIntercept

  /**
   * kotlin.jvm.Transient, so Java serialization skips this field.
   */
  @Transient
  protected open var _ebean_identity: Any? = null

  /**
   * Creates a read-write intercept on demand when none was assigned, instead of throwing as
   * _ebean_getIntercept would.
   */
  public override fun _ebean_intercept(): EntityBeanIntercept {
    if (!this::_ebean_intercept.isInitialized) {
      _ebean_intercept = InterceptReadWrite(this)
    }
    return _ebean_intercept
  }
  /**
   * Uses preGetId rather than preGetter(0), so the id accessor takes a separate path from the
   * other properties.
   */
  protected open fun _ebean_get_id(): Long {
    _ebean_intercept.preGetId()
    return _id
  }
  protected open fun _ebean_set_id(newValue: Long) {
    // Passes false as the first preSetter argument, where every other setter passes true, and
    // passes the raw field as the old value instead of going through the getter.
    _ebean_intercept.preSetter(false, 0, _id, newValue)
    _id = newValue
  }
  /**
   * The getni/setni pairs bypass the preGetter/preSetter checks. The setni variants only mark the
   * index as loaded, which is how _ebean_setField fills a bean.
   */
  protected open fun _ebean_getni_id(): Long {
    return _id
  }
  protected open fun _ebean_setni_id(_newValue: Long) {
    _id = _newValue
    _ebean_intercept.setLoadedProperty(0)
  }
  protected open fun _ebean_get_version(): Long {
    _ebean_intercept.preGetter(1)
    return _version
  }
  protected open fun _ebean_set_version(newValue: Long) {
    // Other setters read the old value through their own getter, so preGetter runs before
    // preSetter and receives the current value.
    _ebean_intercept.preSetter(true, 1, _ebean_get_version(), newValue)
    _version = newValue
  }
  protected open fun _ebean_getni_version(): Long {
    return _version
  }
  protected open fun _ebean_setni_version(_newValue: Long) {
    _version = _newValue
    _ebean_intercept.setLoadedProperty(1)
  }
  /**
   * From here the get/set/getni/setni quartet repeats for each property, with its own index passed
   * to the intercept.
   */
  protected open fun _ebean_get_state(): ExecutionState? {
    _ebean_intercept.preGetter(2)
    return _state
  }
  protected open fun _ebean_set_state(newValue: ExecutionState?) {
    _ebean_intercept.preSetter(true, 2, _ebean_get_state(), newValue)
    _state = newValue
  }
  protected open fun _ebean_getni_state(): ExecutionState? {
    return _state
  }
  protected open fun _ebean_setni_state(_newValue: ExecutionState?) {
    _state = _newValue
    _ebean_intercept.setLoadedProperty(2)
  }
  protected open fun _ebean_get_settlementPrice(): XBigNum? {
    _ebean_intercept.preGetter(3)
    return _settlementPrice
  }
  protected open fun _ebean_set_settlementPrice(newValue: XBigNum?) {
    _ebean_intercept.preSetter(true, 3, _ebean_get_settlementPrice(), newValue)
    _settlementPrice = newValue
  }
  protected open fun _ebean_getni_settlementPrice(): XBigNum? {
    return _settlementPrice
  }
  protected open fun _ebean_setni_settlementPrice(_newValue: XBigNum?) {
    _settlementPrice = _newValue
    _ebean_intercept.setLoadedProperty(3)
  }
  /**
   * Returns the raw nullable field; the non-null check lives in the public size getter.
   */
  protected open fun _ebean_get_size(): XBigNum? {
    _ebean_intercept.preGetter(4)
    return _size
  }
  protected open fun _ebean_set_size(newValue: XBigNum?) {
    _ebean_intercept.preSetter(true, 4, _ebean_get_size(), newValue)
    _size = newValue
  }
  protected open fun _ebean_getni_size(): XBigNum? {
    return _size
  }
  protected open fun _ebean_setni_size(_newValue: XBigNum?) {
    _size = _newValue
    _ebean_intercept.setLoadedProperty(4)
  }
  /**
   * Index 5 accessors, also used by updateNet through the public property.
   */
  protected open fun _ebean_get_settlementNet(): XBigNum? {
    _ebean_intercept.preGetter(5)
    return _settlementNet
  }
  protected open fun _ebean_set_settlementNet(newValue: XBigNum?) {
    _ebean_intercept.preSetter(true, 5, _ebean_get_settlementNet(), newValue)
    _settlementNet = newValue
  }
  protected open fun _ebean_getni_settlementNet(): XBigNum? {
    return _settlementNet
  }
  protected open fun _ebean_setni_settlementNet(_newValue: XBigNum?) {
    _settlementNet = _newValue
    _ebean_intercept.setLoadedProperty(5)
  }
  protected open fun _ebean_get_commission(): XBigNum? {
    _ebean_intercept.preGetter(6)
    return _commission
  }
  protected open fun _ebean_set_commission(newValue: XBigNum?) {
    _ebean_intercept.preSetter(true, 6, _ebean_get_commission(), newValue)
    _commission = newValue
  }
  protected open fun _ebean_getni_commission(): XBigNum? {
    return _commission
  }
  protected open fun _ebean_setni_commission(_newValue: XBigNum?) {
    _commission = _newValue
    _ebean_intercept.setLoadedProperty(6)
  }
  protected open fun _ebean_get_settlementOffset(): XBigNum? {
    _ebean_intercept.preGetter(7)
    return _settlementOffset
  }
  protected open fun _ebean_set_settlementOffset(newValue: XBigNum?) {
    _ebean_intercept.preSetter(true, 7, _ebean_get_settlementOffset(), newValue)
    _settlementOffset = newValue
  }
  protected open fun _ebean_getni_settlementOffset(): XBigNum? {
    return _settlementOffset
  }
  protected open fun _ebean_setni_settlementOffset(_newValue: XBigNum?) {
    _settlementOffset = _newValue
    _ebean_intercept.setLoadedProperty(7)
  }
  protected open fun _ebean_get_multiplier(): XBigNum? {
    _ebean_intercept.preGetter(8)
    return _multiplier
  }
  protected open fun _ebean_set_multiplier(newValue: XBigNum?) {
    _ebean_intercept.preSetter(true, 8, _ebean_get_multiplier(), newValue)
    _multiplier = newValue
  }
  protected open fun _ebean_getni_multiplier(): XBigNum? {
    return _multiplier
  }
  protected open fun _ebean_setni_multiplier(_newValue: XBigNum?) {
    _multiplier = _newValue
    _ebean_intercept.setLoadedProperty(8)
  }
  /**
   * Index 9 accessors for the execution timestamp.
   */
  protected open fun _ebean_get_executionTimestamp(): Instant? {
    _ebean_intercept.preGetter(9)
    return _executionTimestamp
  }
  protected open fun _ebean_set_executionTimestamp(newValue: Instant?) {
    _ebean_intercept.preSetter(true, 9, _ebean_get_executionTimestamp(), newValue)
    _executionTimestamp = newValue
  }
  protected open fun _ebean_getni_executionTimestamp(): Instant? {
    return _executionTimestamp
  }
  protected open fun _ebean_setni_executionTimestamp(_newValue: Instant?) {
    _executionTimestamp = _newValue
    _ebean_intercept.setLoadedProperty(9)
  }
  protected open fun _ebean_get_executionOrder(): Long? {
    _ebean_intercept.preGetter(10)
    return _executionOrder
  }
  protected open fun _ebean_set_executionOrder(newValue: Long?) {
    _ebean_intercept.preSetter(true, 10, _ebean_get_executionOrder(), newValue)
    _executionOrder = newValue
  }
  protected open fun _ebean_getni_executionOrder(): Long? {
    return _executionOrder
  }
  protected open fun _ebean_setni_executionOrder(_newValue: Long?) {
    _executionOrder = _newValue
    _ebean_intercept.setLoadedProperty(10)
  }
  /**
   * Index 11; the public symbol getter turns a null from here into an exception.
   */
  protected open fun _ebean_get_symbol(): String? {
    _ebean_intercept.preGetter(11)
    return _symbol
  }
  protected open fun _ebean_set_symbol(newValue: String?) {
    _ebean_intercept.preSetter(true, 11, _ebean_get_symbol(), newValue)
    _symbol = newValue
  }
  protected open fun _ebean_getni_symbol(): String? {
    return _symbol
  }
  protected open fun _ebean_setni_symbol(_newValue: String?) {
    _symbol = _newValue
    _ebean_intercept.setLoadedProperty(11)
  }
  protected open fun _ebean_get_reportDate(): LocalDate? {
    _ebean_intercept.preGetter(12)
    return _reportDate
  }
  protected open fun _ebean_set_reportDate(newValue: LocalDate?) {
    _ebean_intercept.preSetter(true, 12, _ebean_get_reportDate(), newValue)
    _reportDate = newValue
  }
  protected open fun _ebean_getni_reportDate(): LocalDate? {
    return _reportDate
  }
  protected open fun _ebean_setni_reportDate(_newValue: LocalDate?) {
    _reportDate = _newValue
    _ebean_intercept.setLoadedProperty(12)
  }
  /**
   * Index 13 accessors for the step reference.
   */
  protected open fun _ebean_get_step(): StepDB? {
    _ebean_intercept.preGetter(13)
    return _step
  }
  protected open fun _ebean_set_step(newValue: StepDB?) {
    _ebean_intercept.preSetter(true, 13, _ebean_get_step(), newValue)
    _step = newValue
  }
  protected open fun _ebean_getni_step(): StepDB? {
    return _step
  }
  protected open fun _ebean_setni_step(_newValue: StepDB?) {
    _step = _newValue
    _ebean_intercept.setLoadedProperty(13)
  }
  protected open fun _ebean_get_part(): PartDB? {
    _ebean_intercept.preGetter(14)
    return _part
  }
  protected open fun _ebean_set_part(newValue: PartDB?) {
    _ebean_intercept.preSetter(true, 14, _ebean_get_part(), newValue)
    _part = newValue
  }
  protected open fun _ebean_getni_part(): PartDB? {
    return _part
  }
  protected open fun _ebean_setni_part(_newValue: PartDB?) {
    _part = _newValue
    _ebean_intercept.setLoadedProperty(14)
  }
  /**
   * Index 15; the public trade getter throws on the null this can return.
   */
  protected open fun _ebean_get_trade(): TradeDB? {
    _ebean_intercept.preGetter(15)
    return _trade
  }
  protected open fun _ebean_set_trade(newValue: TradeDB?) {
    _ebean_intercept.preSetter(true, 15, _ebean_get_trade(), newValue)
    _trade = newValue
  }
  protected open fun _ebean_getni_trade(): TradeDB? {
    return _trade
  }
  protected open fun _ebean_setni_trade(_newValue: TradeDB?) {
    _trade = _newValue
    _ebean_intercept.setLoadedProperty(15)
  }
  /**
   * Index 16, the last index, which matches the size of _ebean_props.
   */
  protected open fun _ebean_get_accountExecution(): AccountExecutionDB? {
    _ebean_intercept.preGetter(16)
    return _accountExecution
  }
  protected open fun _ebean_set_accountExecution(newValue: AccountExecutionDB?) {
    _ebean_intercept.preSetter(true, 16, _ebean_get_accountExecution(), newValue)
    _accountExecution = newValue
  }
  protected open fun _ebean_getni_accountExecution(): AccountExecutionDB? {
    return _accountExecution
  }
  protected open fun _ebean_setni_accountExecution(_newValue: AccountExecutionDB?) {
    _accountExecution = _newValue
    _ebean_intercept.setLoadedProperty(16)
  }
  /**
   * Raw field read by index with no intercept call; an index outside 0..16 throws
   * RuntimeException.
   */
  public override fun _ebean_getField(index: Int): Any? {
    return when (index) {
      0 -> _id
      1 -> _version
      2 -> _state
      3 -> _settlementPrice
      4 -> _size
      5 -> _settlementNet
      6 -> _commission
      7 -> _settlementOffset
      8 -> _multiplier
      9 -> _executionTimestamp
      10 -> _executionOrder
      11 -> _symbol
      12 -> _reportDate
      13 -> _step
      14 -> _part
      15 -> _trade
      16 -> _accountExecution
      else -> throw RuntimeException("Invalid index $index")
    }
  }
  /**
   * Same switch as _ebean_getField but through the intercepted getters, so lazy-loading checks
   * run.
   */
  override fun _ebean_getFieldIntercept(index: Int): Any? {
    return when (index) {
      0 -> _ebean_get_id()
      1 -> _ebean_get_version()
      2 -> _ebean_get_state()
      3 -> _ebean_get_settlementPrice()
      4 -> _ebean_get_size()
      5 -> _ebean_get_settlementNet()
      6 -> _ebean_get_commission()
      7 -> _ebean_get_settlementOffset()
      8 -> _ebean_get_multiplier()
      9 -> _ebean_get_executionTimestamp()
      10 -> _ebean_get_executionOrder()
      11 -> _ebean_get_symbol()
      12 -> _ebean_get_reportDate()
      13 -> _ebean_get_step()
      14 -> _ebean_get_part()
      15 -> _ebean_get_trade()
      16 -> _ebean_get_accountExecution()
      else -> throw RuntimeException("Invalid index $index")
    }
  }
  /**
   * Unchecked casts: a value of the wrong type throws ClassCastException. Index 0 and 1 cast to
   * non-null Long, so null throws NullPointerException.
   */
  public override fun _ebean_setField(index: Int, value: Any?) {
    when (index) {
      0 -> _ebean_setni_id(value as Long)
      1 -> _ebean_setni_version(value as Long)
      2 -> _ebean_setni_state(value as ExecutionState?)
      3 -> _ebean_setni_settlementPrice(value as XBigNum?)
      4 -> _ebean_setni_size(value as XBigNum?)
      5 -> _ebean_setni_settlementNet(value as XBigNum?)
      6 -> _ebean_setni_commission(value as XBigNum?)
      7 -> _ebean_setni_settlementOffset(value as XBigNum?)
      8 -> _ebean_setni_multiplier(value as XBigNum?)
      9 -> _ebean_setni_executionTimestamp(value as Instant?)
      10 -> _ebean_setni_executionOrder(value as Long?)
      11 -> _ebean_setni_symbol(value as String?)
      12 -> _ebean_setni_reportDate(value as LocalDate?)
      13 -> _ebean_setni_step(value as StepDB?)
      14 -> _ebean_setni_part(value as PartDB?)
      15 -> _ebean_setni_trade(value as TradeDB?)
      16 -> _ebean_setni_accountExecution(value as AccountExecutionDB?)
      else -> throw RuntimeException("Invalid index $index")
    }
  }
  /**
   * Goes through the intercepted setters, so each write is reported to preSetter as a change.
   */
  override fun _ebean_setFieldIntercept(index: Int, value: Any?) {
    when (index) {
      0 -> _ebean_set_id(value as Long)
      1 -> _ebean_set_version(value as Long)
      2 -> _ebean_set_state(value as ExecutionState?)
      3 -> _ebean_set_settlementPrice(value as XBigNum?)
      4 -> _ebean_set_size(value as XBigNum?)
      5 -> _ebean_set_settlementNet(value as XBigNum?)
      6 -> _ebean_set_commission(value as XBigNum?)
      7 -> _ebean_set_settlementOffset(value as XBigNum?)
      8 -> _ebean_set_multiplier(value as XBigNum?)
      9 -> _ebean_set_executionTimestamp(value as Instant?)
      10 -> _ebean_set_executionOrder(value as Long?)
      11 -> _ebean_set_symbol(value as String?)
      12 -> _ebean_set_reportDate(value as LocalDate?)
      13 -> _ebean_set_step(value as StepDB?)
      14 -> _ebean_set_part(value as PartDB?)
      15 -> _ebean_set_trade(value as TradeDB?)
      16 -> _ebean_set_accountExecution(value as AccountExecutionDB?)
      else -> throw RuntimeException("Invalid index $index")
    }
  }
  /**
   * The entity has no embedded properties, so there is nothing to mark as loaded.
   */
  public override fun _ebean_setEmbeddedLoaded() {
  }
  /**
   * Always false, since there are no embedded properties that could be new or dirty.
   */
  public override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
    return false
  }
  /**
   * Goes through the public constructor, so every new instance also gets a fresh random id.
   */
  public override fun _ebean_newInstance(): Any {
    return ExecutionDB()
  }
  /**
   * The parameter only separates this overload. It installs a read-only intercept and leaves the
   * id at 0.
   */
  protected constructor(ignore: EntityBean?) {
    this._ebean_intercept = InterceptReadOnly(this)
  }
  /**
   * Passes null to select the protected read-only constructor.
   */
  public override fun _ebean_newInstanceReadOnly(): Any {
    return ExecutionDB(null)
  }
  public override fun toString(): String {
    val sb: ToStringBuilder = ToStringBuilder()
    this.toString(sb)
    return sb.toString()
  }
  /**
   * Reads the raw fields, so printing never goes through preGetter. It lists version after
   * reportDate rather than in index order.
   */
  public override fun toString(sb: ToStringBuilder) {
    sb.start(this)
    sb.add("id", _id)
    sb.add("state", _state)
    sb.add("settlementPrice", _settlementPrice)
    sb.add("size", _size)
    sb.add("settlementNet", _settlementNet)
    sb.add("commission", _commission)
    sb.add("settlementOffset", _settlementOffset)
    sb.add("multiplier", _multiplier)
    sb.add("executionTimestamp", _executionTimestamp)
    sb.add("executionOrder", _executionOrder)
    sb.add("symbol", _symbol)
    sb.add("reportDate", _reportDate)
    sb.add("version", _version)
    sb.add("step", _step)
    sb.add("part", _part)
    sb.add("trade", _trade)
    sb.add("accountExecution", _accountExecution)
    sb.end()
  }
  public companion object {
    /**
     * Loads one row by primary key through the default Ebean database and returns null when none
     * matches.
     */
    public fun findById(id: Long): ExecutionDB? {
      return DB.find(ExecutionDB::class.java, id)
    }
    /**
     * Position in this array is the property index. Reordering or inserting a name without
     * changing every index switch and preGetter/preSetter argument would map values to the wrong
     * fields.
     */
    @JvmField
    public var _ebean_props: Array<String> = arrayOf("id", "version", "state", "settlementPrice", "size",
        "settlementNet", "commission", "settlementOffset", "multiplier", "executionTimestamp",
        "executionOrder", "symbol", "reportDate", "step", "part", "trade", "accountExecution")
  }
}
