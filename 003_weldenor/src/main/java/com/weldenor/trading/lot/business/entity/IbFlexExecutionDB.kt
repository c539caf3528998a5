/*
 * Maps one row of the ib_flex_execution table to a mutable entity for an execution record:
 * identifiers, prices, quantity, FX rates, dates and two status flags. Some amounts are XBigNum
 * while cost, proceeds, tradeMoney and netCash stay strings.
 */
package com.weldenor.trading.lot.business.entity

import com.weldenor.trading.common.bignum.XBigNum

import io.ebean.annotation.NotNull

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.datetime.LocalDate

@Entity
@Table(name = "ib_flex_execution")
@Suppress("unused")
class IbFlexExecutionDB
{

  @Id
  var uuid : Uuid;

  // JPA version column: the ORM uses it for optimistic locking, so stale updates fail instead of
  // overwriting.
  @Version
  var version : Long = 0;

  var symbol : String? = null;


  @Column(name = "account_id")
  var accountId : String? = null;

  @Column(name = "exec_id")
  var execId : String? = null;

  @Column(name = "creation_timestamp")
  var creationTimestamp : Instant;

  @Column(name = "transaction_type")
  var transactionType : String? = null;

  var currency : String? = null;

  @Column(name = "report_date")
  var reportDate : LocalDate? = null;

  @Column(name = "date_time")
  var dateTime : Instant? = null;

  @Column(name = "ib_commission")
  var ibCommission : XBigNum? = null;

  var price : XBigNum? = null;

  var settlement : XBigNum? = null;

  var multiplier : XBigNum? = null;

  // lateinit: reading this before it is assigned throws UninitializedPropertyAccessException.
  lateinit var quantity : XBigNum;

  @Column(name = "order_time")
  var orderTime : String? = null;

  @Column(name = "order_ref")
  var orderRef : String? = null;

  @Column(name = "buy_sell")
  var buySell : String? = null;

  var cost : String? = null;

  var proceeds : String? = null;

  @Column(name = "trade_money")
  var tradeMoney : String? = null;

  @Column(name = "trade_price")
  var tradePrice : XBigNum? = null;

  @Column(name = "net_cash")
  var netCash : String? = null;

  @Column(name = "ib_commission_currency")
  var ibCommissionCurrency : String? = null;

  // Like quantity, both FX rates must be set before they are read or persisted.
  @Column(name = "fx_rate_price")
  lateinit var fxRatePrice : XBigNum;

  @Column(name = "fx_rate_commission")
  lateinit var fxRateCommission : XBigNum;

  @Column(name = "trade_date")
  var tradeDate : LocalDate? = null;

  var ignored : Boolean = false;

  var assigned : Boolean = false;

  @Column(name = "settlement_group", length = 36)
  var settlementGroup : String? = null;

  // Inverse side: ExecutionAssociationDB.ibFlexExecution owns the foreign key, so changing only
  // this list writes nothing.
  @OneToMany(mappedBy = "ibFlexExecution")
  var associations : MutableList<ExecutionAssociationDB> = mutableListOf();

  // Gives every new instance a random uuid and the current time, because neither property has an
  // initializer.
  constructor()
  {
    this.uuid = Uuid.random()
    this.creationTimestamp = Clock.System.now()
  }

}
