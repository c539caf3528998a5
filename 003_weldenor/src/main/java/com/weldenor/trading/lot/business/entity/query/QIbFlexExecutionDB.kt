package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB

import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PBoolean
import io.ebean.typequery.PLong
import io.ebean.typequery.PScalarComparable
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean

import java.util.function.Consumer

import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.datetime.LocalDate

@TypeQueryBean("v1")
@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
class QIbFlexExecutionDB : QueryBean<IbFlexExecutionDB, QIbFlexExecutionDB> {
  companion object: EnhancedTransactional {
    private lateinit var profileLocation: ProfileLocation
    val _alias = QIbFlexExecutionDB(true)

    fun forFetchGroup(): QIbFlexExecutionDB {
      val fetchGroupQuery = FetchGroup.queryFor(IbFlexExecutionDB::class.java)
      return QIbFlexExecutionDB(fetchGroupQuery).setProfileLocation(profileLocation) as QIbFlexExecutionDB
    }

    private fun initProfileLocations() {
      profileLocation = ProfileLocation.create()
    }
    
    init {
      initProfileLocations()
    }
  }

  // Each property is created on first access unless it was set before.
  private var uuidField: PScalarComparable<QIbFlexExecutionDB, Uuid>? = null

  var uuid: PScalarComparable<QIbFlexExecutionDB, Uuid>
      get() {
        return _uuid()
      }
      set(value) {
        uuidField = value
      }

  private var versionField: PLong<QIbFlexExecutionDB>? = null

  var version: PLong<QIbFlexExecutionDB>
      get() {
        return _version()
      }
      set(value) {
        versionField = value
      }

  private var symbolField: PString<QIbFlexExecutionDB>? = null

  var symbol: PString<QIbFlexExecutionDB>
      get() {
        return _symbol()
      }
      set(value) {
        symbolField = value
      }

  private var accountIdField: PString<QIbFlexExecutionDB>? = null

  var accountId: PString<QIbFlexExecutionDB>
      get() {
        return _accountId()
      }
      set(value) {
        accountIdField = value
      }

  private var execIdField: PString<QIbFlexExecutionDB>? = null

  var execId: PString<QIbFlexExecutionDB>
      get() {
        return _execId()
      }
      set(value) {
        execIdField = value
      }

  private var creationTimestampField: PScalarComparable<QIbFlexExecutionDB, Instant>? = null

  var creationTimestamp: PScalarComparable<QIbFlexExecutionDB, Instant>
      get() {
        return _creationTimestamp()
      }
      set(value) {
        creationTimestampField = value
      }

  private var transactionTypeField: PString<QIbFlexExecutionDB>? = null

  var transactionType: PString<QIbFlexExecutionDB>
      get() {
        return _transactionType()
      }
      set(value) {
        transactionTypeField = value
      }

  private var currencyField: PString<QIbFlexExecutionDB>? = null

  var currency: PString<QIbFlexExecutionDB>
      get() {
        return _currency()
      }
      set(value) {
        currencyField = value
      }

  private var reportDateField: PScalarComparable<QIbFlexExecutionDB, LocalDate>? = null

  var reportDate: PScalarComparable<QIbFlexExecutionDB, LocalDate>
      get() {
        return _reportDate()
      }
      set(value) {
        reportDateField = value
      }

  private var dateTimeField: PScalarComparable<QIbFlexExecutionDB, Instant>? = null

  var dateTime: PScalarComparable<QIbFlexExecutionDB, Instant>
      get() {
        return _dateTime()
      }
      set(value) {
        dateTimeField = value
      }

  private var ibCommissionField: PScalarComparable<QIbFlexExecutionDB, XBigNum>? = null

  var ibCommission: PScalarComparable<QIbFlexExecutionDB, XBigNum>
      get() {
        return _ibCommission()
      }
      set(value) {
        ibCommissionField = value
      }

  private var priceField: PScalarComparable<QIbFlexExecutionDB, XBigNum>? = null

  var price: PScalarComparable<QIbFlexExecutionDB, XBigNum>
      get() {
        return _price()
      }
      set(value) {
        priceField = value
      }

  private var settlementField: PScalarComparable<QIbFlexExecutionDB, XBigNum>? = null

  var settlement: PScalarComparable<QIbFlexExecutionDB, XBigNum>
      get() {
        return _settlement()
      }
      set(value) {
        settlementField = value
      }

  private var multiplierField: PScalarComparable<QIbFlexExecutionDB, XBigNum>? = null

  var multiplier: PScalarComparable<QIbFlexExecutionDB, XBigNum>
      get() {
        return _multiplier()
      }
      set(value) {
        multiplierField = value
      }

  private var quantityField: PScalarComparable<QIbFlexExecutionDB, XBigNum>? = null

  var quantity: PScalarComparable<QIbFlexExecutionDB, XBigNum>
      get() {
        return _quantity()
      }
      set(value) {
        quantityField = value
      }

  private var orderTimeField: PString<QIbFlexExecutionDB>? = null

  var orderTime: PString<QIbFlexExecutionDB>
      get() {
        return _orderTime()
      }
      set(value) {
        orderTimeField = value
      }

  private var orderRefField: PString<QIbFlexExecutionDB>? = null

  var orderRef: PString<QIbFlexExecutionDB>
      get() {
        return _orderRef()
      }
      set(value) {
        orderRefField = value
      }

  private var buySellField: PString<QIbFlexExecutionDB>? = null

  var buySell: PString<QIbFlexExecutionDB>
      get() {
        return _buySell()
      }
      set(value) {
        buySellField = value
      }

  private var costField: PString<QIbFlexExecutionDB>? = null

  var cost: PString<QIbFlexExecutionDB>
      get() {
        return _cost()
      }
      set(value) {
        costField = value
      }

  private var proceedsField: PString<QIbFlexExecutionDB>? = null

  var proceeds: PString<QIbFlexExecutionDB>
      get() {
        return _proceeds()
      }
      set(value) {
        proceedsField = value
      }

  private var tradeMoneyField: PString<QIbFlexExecutionDB>? = null

  var tradeMoney: PString<QIbFlexExecutionDB>
      get() {
        return _tradeMoney()
      }
      set(value) {
        tradeMoneyField = value
      }

  private var tradePriceField: PScalarComparable<QIbFlexExecutionDB, XBigNum>? = null

  var tradePrice: PScalarComparable<QIbFlexExecutionDB, XBigNum>
      get() {
        return _tradePrice()
      }
      set(value) {
        tradePriceField = value
      }

  private var netCashField: PString<QIbFlexExecutionDB>? = null

  var netCash: PString<QIbFlexExecutionDB>
      get() {
        return _netCash()
      }
      set(value) {
        netCashField = value
      }

  private var ibCommissionCurrencyField: PString<QIbFlexExecutionDB>? = null

  var ibCommissionCurrency: PString<QIbFlexExecutionDB>
      get() {
        return _ibCommissionCurrency()
      }
      set(value) {
        ibCommissionCurrencyField = value
      }

  private var fxRatePriceField: PScalarComparable<QIbFlexExecutionDB, XBigNum>? = null

  var fxRatePrice: PScalarComparable<QIbFlexExecutionDB, XBigNum>
      get() {
        return _fxRatePrice()
      }
      set(value) {
        fxRatePriceField = value
      }

  private var fxRateCommissionField: PScalarComparable<QIbFlexExecutionDB, XBigNum>? = null

  var fxRateCommission: PScalarComparable<QIbFlexExecutionDB, XBigNum>
      get() {
        return _fxRateCommission()
      }
      set(value) {
        fxRateCommissionField = value
      }

  private var tradeDateField: PScalarComparable<QIbFlexExecutionDB, LocalDate>? = null

  var tradeDate: PScalarComparable<QIbFlexExecutionDB, LocalDate>
      get() {
        return _tradeDate()
      }
      set(value) {
        tradeDateField = value
      }

  private var ignoredField: PBoolean<QIbFlexExecutionDB>? = null

  var ignored: PBoolean<QIbFlexExecutionDB>
      get() {
        return _ignored()
      }
      set(value) {
        ignoredField = value
      }

  private var assignedField: PBoolean<QIbFlexExecutionDB>? = null

  var assigned: PBoolean<QIbFlexExecutionDB>
      get() {
        return _assigned()
      }
      set(value) {
        assignedField = value
      }

  private var settlementGroupField: PString<QIbFlexExecutionDB>? = null

  var settlementGroup: PString<QIbFlexExecutionDB>
      get() {
        return _settlementGroup()
      }
      set(value) {
        settlementGroupField = value
      }

  private var associationsField: QExecutionAssociationDB.AssocMany<QIbFlexExecutionDB>? = null

  var associations: QExecutionAssociationDB.AssocMany<QIbFlexExecutionDB>
      get() {
        return _associations()
      }
      set(value) {
        associationsField = value
      }

  constructor() : super(IbFlexExecutionDB::class.java)

  constructor(database: Database) : super(IbFlexExecutionDB::class.java, database)

  // The alias instance has all properties created up front.
  private constructor(alias: Boolean) : super(alias) {
    uuid = PScalarComparable("uuid", this)
    version = PLong("version", this)
    symbol = PString("symbol", this)
    accountId = PString("accountId", this)
    execId = PString("execId", this)
    creationTimestamp = PScalarComparable("creationTimestamp", this)
    transactionType = PString("transactionType", this)
    currency = PString("currency", this)
    reportDate = PScalarComparable("reportDate", this)
    dateTime = PScalarComparable("dateTime", this)
    ibCommission = PScalarComparable("ibCommission", this)
    price = PScalarComparable("price", this)
    settlement = PScalarComparable("settlement", this)
    multiplier = PScalarComparable("multiplier", this)
    quantity = PScalarComparable("quantity", this)
    orderTime = PString("orderTime", this)
    orderRef = PString("orderRef", this)
    buySell = PString("buySell", this)
    cost = PString("cost", this)
    proceeds = PString("proceeds", this)
    tradeMoney = PString("tradeMoney", this)
    tradePrice = PScalarComparable("tradePrice", this)
    netCash = PString("netCash", this)
    ibCommissionCurrency = PString("ibCommissionCurrency", this)
    fxRatePrice = PScalarComparable("fxRatePrice", this)
    fxRateCommission = PScalarComparable("fxRateCommission", this)
    tradeDate = PScalarComparable("tradeDate", this)
    ignored = PBoolean("ignored", this)
    assigned = PBoolean("assigned", this)
    settlementGroup = PString("settlementGroup", this)
    associations = QExecutionAssociationDB.AssocMany("associations", this)
  }

  private constructor(fetchGroupQuery: Query<IbFlexExecutionDB>) : super(fetchGroupQuery)

  private constructor(filter: ExpressionList<IbFlexExecutionDB>) : super(filter)

  override fun copy(): QIbFlexExecutionDB {
    return QIbFlexExecutionDB(query().copy())
  }

  fun _uuid(): PScalarComparable<QIbFlexExecutionDB, Uuid> {
    if (uuidField == null) {
      uuidField = PScalarComparable("uuid", this)
    }

    return uuidField!!
  }

  fun _version(): PLong<QIbFlexExecutionDB> {
    if (versionField == null) {
      versionField = PLong("version", this)
    }

    return versionField!!
  }

  fun _symbol(): PString<QIbFlexExecutionDB> {
    if (symbolField == null) {
      symbolField = PString("symbol", this)
    }

    return symbolField!!
  }

  fun _accountId(): PString<QIbFlexExecutionDB> {
    if (accountIdField == null) {
      accountIdField = PString("accountId", this)
    }

    return accountIdField!!
  }

  fun _execId(): PString<QIbFlexExecutionDB> {
    if (execIdField == null) {
      execIdField = PString("execId", this)
    }

    return execIdField!!
  }

  fun _creationTimestamp(): PScalarComparable<QIbFlexExecutionDB, Instant> {
    if (creationTimestampField == null) {
      creationTimestampField = PScalarComparable("creationTimestamp", this)
    }

    return creationTimestampField!!
  }

  fun _transactionType(): PString<QIbFlexExecutionDB> {
    if (transactionTypeField == null) {
      transactionTypeField = PString("transactionType", this)
    }

    return transactionTypeField!!
  }

  fun _currency(): PString<QIbFlexExecutionDB> {
    if (currencyField == null) {
      currencyField = PString("currency", this)
    }

    return currencyField!!
  }

  fun _reportDate(): PScalarComparable<QIbFlexExecutionDB, LocalDate> {
    if (reportDateField == null) {
      reportDateField = PScalarComparable("reportDate", this)
    }

    return reportDateField!!
  }

  fun _dateTime(): PScalarComparable<QIbFlexExecutionDB, Instant> {
    if (dateTimeField == null) {
      dateTimeField = PScalarComparable("dateTime", this)
    }

    return dateTimeField!!
  }

  fun _ibCommission(): PScalarComparable<QIbFlexExecutionDB, XBigNum> {
    if (ibCommissionField == null) {
      ibCommissionField = PScalarComparable("ibCommission", this)
    }

    return ibCommissionField!!
  }

  fun _price(): PScalarComparable<QIbFlexExecutionDB, XBigNum> {
    if (priceField == null) {
      priceField = PScalarComparable("price", this)
    }

    return priceField!!
  }

  fun _settlement(): PScalarComparable<QIbFlexExecutionDB, XBigNum> {
    if (settlementField == null) {
      settlementField = PScalarComparable("settlement", this)
    }

    return settlementField!!
  }

  fun _multiplier(): PScalarComparable<QIbFlexExecutionDB, XBigNum> {
    if (multiplierField == null) {
      multiplierField = PScalarComparable("multiplier", this)
    }

    return multiplierField!!
  }

  fun _quantity(): PScalarComparable<QIbFlexExecutionDB, XBigNum> {
    if (quantityField == null) {
      quantityField = PScalarComparable("quantity", this)
    }

    return quantityField!!
  }

  fun _orderTime(): PString<QIbFlexExecutionDB> {
    if (orderTimeField == null) {
      orderTimeField = PString("orderTime", this)
    }

    return orderTimeField!!
  }

  fun _orderRef(): PString<QIbFlexExecutionDB> {
    if (orderRefField == null) {
      orderRefField = PString("orderRef", this)
    }

    return orderRefField!!
  }

  fun _buySell(): PString<QIbFlexExecutionDB> {
    if (buySellField == null) {
      buySellField = PString("buySell", this)
    }

    return buySellField!!
  }

  fun _cost(): PString<QIbFlexExecutionDB> {
    if (costField == null) {
      costField = PString("cost", this)
    }

    return costField!!
  }

  fun _proceeds(): PString<QIbFlexExecutionDB> {
    if (proceedsField == null) {
      proceedsField = PString("proceeds", this)
    }

    return proceedsField!!
  }

  fun _tradeMoney(): PString<QIbFlexExecutionDB> {
    if (tradeMoneyField == null) {
      tradeMoneyField = PString("tradeMoney", this)
    }

    return tradeMoneyField!!
  }

  fun _tradePrice(): PScalarComparable<QIbFlexExecutionDB, XBigNum> {
    if (tradePriceField == null) {
      tradePriceField = PScalarComparable("tradePrice", this)
    }

    return tradePriceField!!
  }

  fun _netCash(): PString<QIbFlexExecutionDB> {
    if (netCashField == null) {
      netCashField = PString("netCash", this)
    }

    return netCashField!!
  }

  fun _ibCommissionCurrency(): PString<QIbFlexExecutionDB> {
    if (ibCommissionCurrencyField == null) {
      ibCommissionCurrencyField = PString("ibCommissionCurrency", this)
    }

    return ibCommissionCurrencyField!!
  }

  fun _fxRatePrice(): PScalarComparable<QIbFlexExecutionDB, XBigNum> {
    if (fxRatePriceField == null) {
      fxRatePriceField = PScalarComparable("fxRatePrice", this)
    }

    return fxRatePriceField!!
  }

  fun _fxRateCommission(): PScalarComparable<QIbFlexExecutionDB, XBigNum> {
    if (fxRateCommissionField == null) {
      fxRateCommissionField = PScalarComparable("fxRateCommission", this)
    }

    return fxRateCommissionField!!
  }

  fun _tradeDate(): PScalarComparable<QIbFlexExecutionDB, LocalDate> {
    if (tradeDateField == null) {
      tradeDateField = PScalarComparable("tradeDate", this)
    }

    return tradeDateField!!
  }

  fun _ignored(): PBoolean<QIbFlexExecutionDB> {
    if (ignoredField == null) {
      ignoredField = PBoolean("ignored", this)
    }

    return ignoredField!!
  }

  fun _assigned(): PBoolean<QIbFlexExecutionDB> {
    if (assignedField == null) {
      assignedField = PBoolean("assigned", this)
    }

    return assignedField!!
  }

  fun _settlementGroup(): PString<QIbFlexExecutionDB> {
    if (settlementGroupField == null) {
      settlementGroupField = PString("settlementGroup", this)
    }

    return settlementGroupField!!
  }

  fun _associations(): QExecutionAssociationDB.AssocMany<QIbFlexExecutionDB> {
    if (associationsField == null) {
      associationsField = QExecutionAssociationDB.AssocMany("associations", this)
    }

    return associationsField!!
  }

  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  abstract class Assoc<R> : TQAssocBean<IbFlexExecutionDB, R, QIbFlexExecutionDB> {
    // Each property is created on first access unless it was set before.
    private var uuidField: PScalarComparable<R, Uuid>? = null

    var uuid: PScalarComparable<R, Uuid>
        get() {
          return _uuid()
        }
        set(value) {
          uuidField = value
        }

    private var versionField: PLong<R>? = null

    var version: PLong<R>
        get() {
          return _version()
        }
        set(value) {
          versionField = value
        }

    private var symbolField: PString<R>? = null

    var symbol: PString<R>
        get() {
          return _symbol()
        }
        set(value) {
          symbolField = value
        }

    private var accountIdField: PString<R>? = null

    var accountId: PString<R>
        get() {
          return _accountId()
        }
        set(value) {
          accountIdField = value
        }

    private var execIdField: PString<R>? = null

    var execId: PString<R>
        get() {
          return _execId()
        }
        set(value) {
          execIdField = value
        }

    private var creationTimestampField: PScalarComparable<R, Instant>? = null

    var creationTimestamp: PScalarComparable<R, Instant>
        get() {
          return _creationTimestamp()
        }
        set(value) {
          creationTimestampField = value
        }

    private var transactionTypeField: PString<R>? = null

    var transactionType: PString<R>
        get() {
          return _transactionType()
        }
        set(value) {
          transactionTypeField = value
        }

    private var currencyField: PString<R>? = null

    var currency: PString<R>
        get() {
          return _currency()
        }
        set(value) {
          currencyField = value
        }

    private var reportDateField: PScalarComparable<R, LocalDate>? = null

    var reportDate: PScalarComparable<R, LocalDate>
        get() {
          return _reportDate()
        }
        set(value) {
          reportDateField = value
        }

    private var dateTimeField: PScalarComparable<R, Instant>? = null

    var dateTime: PScalarComparable<R, Instant>
        get() {
          return _dateTime()
        }
        set(value) {
          dateTimeField = value
        }

    private var ibCommissionField: PScalarComparable<R, XBigNum>? = null

    var ibCommission: PScalarComparable<R, XBigNum>
        get() {
          return _ibCommission()
        }
        set(value) {
          ibCommissionField = value
        }

    private var priceField: PScalarComparable<R, XBigNum>? = null

    var price: PScalarComparable<R, XBigNum>
        get() {
          return _price()
        }
        set(value) {
          priceField = value
        }

    private var settlementField: PScalarComparable<R, XBigNum>? = null

    var settlement: PScalarComparable<R, XBigNum>
        get() {
          return _settlement()
        }
        set(value) {
          settlementField = value
        }

    private var multiplierField: PScalarComparable<R, XBigNum>? = null

    var multiplier: PScalarComparable<R, XBigNum>
        get() {
          return _multiplier()
        }
        set(value) {
          multiplierField = value
        }

    private var quantityField: PScalarComparable<R, XBigNum>? = null

    var quantity: PScalarComparable<R, XBigNum>
        get() {
          return _quantity()
        }
        set(value) {
          quantityField = value
        }

    private var orderTimeField: PString<R>? = null

    var orderTime: PString<R>
        get() {
          return _orderTime()
        }
        set(value) {
          orderTimeField = value
        }

    private var orderRefField: PString<R>? = null

    var orderRef: PString<R>
        get() {
          return _orderRef()
        }
        set(value) {
          orderRefField = value
        }

    private var buySellField: PString<R>? = null

    var buySell: PString<R>
        get() {
          return _buySell()
        }
        set(value) {
          buySellField = value
        }

    private var costField: PString<R>? = null

    var cost: PString<R>
        get() {
          return _cost()
        }
        set(value) {
          costField = value
        }

    private var proceedsField: PString<R>? = null

    var proceeds: PString<R>
        get() {
          return _proceeds()
        }
        set(value) {
          proceedsField = value
        }

    private var tradeMoneyField: PString<R>? = null

    var tradeMoney: PString<R>
        get() {
          return _tradeMoney()
        }
        set(value) {
          tradeMoneyField = value
        }

    private var tradePriceField: PScalarComparable<R, XBigNum>? = null

    var tradePrice: PScalarComparable<R, XBigNum>
        get() {
          return _tradePrice()
        }
        set(value) {
          tradePriceField = value
        }

    private var netCashField: PString<R>? = null

    var netCash: PString<R>
        get() {
          return _netCash()
        }
        set(value) {
          netCashField = value
        }

    private var ibCommissionCurrencyField: PString<R>? = null

    var ibCommissionCurrency: PString<R>
        get() {
          return _ibCommissionCurrency()
        }
        set(value) {
          ibCommissionCurrencyField = value
        }

    private var fxRatePriceField: PScalarComparable<R, XBigNum>? = null

    var fxRatePrice: PScalarComparable<R, XBigNum>
        get() {
          return _fxRatePrice()
        }
        set(value) {
          fxRatePriceField = value
        }

    private var fxRateCommissionField: PScalarComparable<R, XBigNum>? = null

    var fxRateCommission: PScalarComparable<R, XBigNum>
        get() {
          return _fxRateCommission()
        }
        set(value) {
          fxRateCommissionField = value
        }

    private var tradeDateField: PScalarComparable<R, LocalDate>? = null

    var tradeDate: PScalarComparable<R, LocalDate>
        get() {
          return _tradeDate()
        }
        set(value) {
          tradeDateField = value
        }

    private var ignoredField: PBoolean<R>? = null

    var ignored: PBoolean<R>
        get() {
          return _ignored()
        }
        set(value) {
          ignoredField = value
        }

    private var assignedField: PBoolean<R>? = null

    var assigned: PBoolean<R>
        get() {
          return _assigned()
        }
        set(value) {
          assignedField = value
        }

    private var settlementGroupField: PString<R>? = null

    var settlementGroup: PString<R>
        get() {
          return _settlementGroup()
        }
        set(value) {
          settlementGroupField = value
        }

    private var associationsField: QExecutionAssociationDB.AssocMany<R>? = null

    var associations: QExecutionAssociationDB.AssocMany<R>
        get() {
          return _associations()
        }
        set(value) {
          associationsField = value
        }

    protected constructor(name: String, root: R) : super(name, root)

    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    open fun _uuid(): PScalarComparable<R, Uuid> {
      if (uuidField == null) {
        uuidField = PScalarComparable("uuid", _root, _name)
      }

      return uuidField!!
    }

    open fun _version(): PLong<R> {
      if (versionField == null) {
        versionField = PLong("version", _root, _name)
      }

      return versionField!!
    }

    open fun _symbol(): PString<R> {
      if (symbolField == null) {
        symbolField = PString("symbol", _root, _name)
      }

      return symbolField!!
    }

    open fun _accountId(): PString<R> {
      if (accountIdField == null) {
        accountIdField = PString("accountId", _root, _name)
      }

      return accountIdField!!
    }

    open fun _execId(): PString<R> {
      if (execIdField == null) {
        execIdField = PString("execId", _root, _name)
      }

      return execIdField!!
    }

    open fun _creationTimestamp(): PScalarComparable<R, Instant> {
      if (creationTimestampField == null) {
        creationTimestampField = PScalarComparable("creationTimestamp", _root, _name)
      }

      return creationTimestampField!!
    }

    open fun _transactionType(): PString<R> {
      if (transactionTypeField == null) {
        transactionTypeField = PString("transactionType", _root, _name)
      }

      return transactionTypeField!!
    }

    open fun _currency(): PString<R> {
      if (currencyField == null) {
        currencyField = PString("currency", _root, _name)
      }

      return currencyField!!
    }

    open fun _reportDate(): PScalarComparable<R, LocalDate> {
      if (reportDateField == null) {
        reportDateField = PScalarComparable("reportDate", _root, _name)
      }

      return reportDateField!!
    }

    open fun _dateTime(): PScalarComparable<R, Instant> {
      if (dateTimeField == null) {
        dateTimeField = PScalarComparable("dateTime", _root, _name)
      }

      return dateTimeField!!
    }

    open fun _ibCommission(): PScalarComparable<R, XBigNum> {
      if (ibCommissionField == null) {
        ibCommissionField = PScalarComparable("ibCommission", _root, _name)
      }

      return ibCommissionField!!
    }

    open fun _price(): PScalarComparable<R, XBigNum> {
      if (priceField == null) {
        priceField = PScalarComparable("price", _root, _name)
      }

      return priceField!!
    }

    open fun _settlement(): PScalarComparable<R, XBigNum> {
      if (settlementField == null) {
        settlementField = PScalarComparable("settlement", _root, _name)
      }

      return settlementField!!
    }

    open fun _multiplier(): PScalarComparable<R, XBigNum> {
      if (multiplierField == null) {
        multiplierField = PScalarComparable("multiplier", _root, _name)
      }

      return multiplierField!!
    }

    open fun _quantity(): PScalarComparable<R, XBigNum> {
      if (quantityField == null) {
        quantityField = PScalarComparable("quantity", _root, _name)
      }

      return quantityField!!
    }

    open fun _orderTime(): PString<R> {
      if (orderTimeField == null) {
        orderTimeField = PString("orderTime", _root, _name)
      }

      return orderTimeField!!
    }

    open fun _orderRef(): PString<R> {
      if (orderRefField == null) {
        orderRefField = PString("orderRef", _root, _name)
      }

      return orderRefField!!
    }

    open fun _buySell(): PString<R> {
      if (buySellField == null) {
        buySellField = PString("buySell", _root, _name)
      }

      return buySellField!!
    }

    open fun _cost(): PString<R> {
      if (costField == null) {
        costField = PString("cost", _root, _name)
      }

      return costField!!
    }

    open fun _proceeds(): PString<R> {
      if (proceedsField == null) {
        proceedsField = PString("proceeds", _root, _name)
      }

      return proceedsField!!
    }

    open fun _tradeMoney(): PString<R> {
      if (tradeMoneyField == null) {
        tradeMoneyField = PString("tradeMoney", _root, _name)
      }

      return tradeMoneyField!!
    }

    open fun _tradePrice(): PScalarComparable<R, XBigNum> {
      if (tradePriceField == null) {
        tradePriceField = PScalarComparable("tradePrice", _root, _name)
      }

      return tradePriceField!!
    }

    open fun _netCash(): PString<R> {
      if (netCashField == null) {
        netCashField = PString("netCash", _root, _name)
      }

      return netCashField!!
    }

    open fun _ibCommissionCurrency(): PString<R> {
      if (ibCommissionCurrencyField == null) {
        ibCommissionCurrencyField = PString("ibCommissionCurrency", _root, _name)
      }

      return ibCommissionCurrencyField!!
    }

    open fun _fxRatePrice(): PScalarComparable<R, XBigNum> {
      if (fxRatePriceField == null) {
        fxRatePriceField = PScalarComparable("fxRatePrice", _root, _name)
      }

      return fxRatePriceField!!
    }

    open fun _fxRateCommission(): PScalarComparable<R, XBigNum> {
      if (fxRateCommissionField == null) {
        fxRateCommissionField = PScalarComparable("fxRateCommission", _root, _name)
      }

      return fxRateCommissionField!!
    }

    open fun _tradeDate(): PScalarComparable<R, LocalDate> {
      if (tradeDateField == null) {
        tradeDateField = PScalarComparable("tradeDate", _root, _name)
      }

      return tradeDateField!!
    }

    open fun _ignored(): PBoolean<R> {
      if (ignoredField == null) {
        ignoredField = PBoolean("ignored", _root, _name)
      }

      return ignoredField!!
    }

    open fun _assigned(): PBoolean<R> {
      if (assignedField == null) {
        assignedField = PBoolean("assigned", _root, _name)
      }

      return assignedField!!
    }

    open fun _settlementGroup(): PString<R> {
      if (settlementGroupField == null) {
        settlementGroupField = PString("settlementGroup", _root, _name)
      }

      return settlementGroupField!!
    }

    open fun _associations(): QExecutionAssociationDB.AssocMany<R> {
      if (associationsField == null) {
        associationsField = QExecutionAssociationDB.AssocMany("associations", _root, _name)
      }

      return associationsField!!
    }
  }

  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  class AssocMany<R> : Assoc<R>, TQAssocMany<IbFlexExecutionDB, R, QIbFlexExecutionDB>, EnhancedTransactional {
    companion object {
      private lateinit var profileLocation: ProfileLocation
      
      private fun initProfileLocations() {
        profileLocation = ProfileLocation.create()
      }
      
      init {
        initProfileLocations()
      }
    }

    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    override fun filterMany(apply: Consumer<QIbFlexExecutionDB>): R {
      val list = _newExpressionList<IbFlexExecutionDB>()
      apply.accept(QIbFlexExecutionDB(list).setProfileLocation(profileLocation) as QIbFlexExecutionDB)
      return _filterMany(list)
    }

    override fun filterMany(filter: ExpressionList<IbFlexExecutionDB>): R {
      return _filterMany(filter)
    }

    override fun filterManyRaw(rawExpressions: String, vararg params: Any): R {
      return _filterManyRaw(rawExpressions, *params)
    }

    override fun isEmpty(): R {
      return _isEmpty()
    }

    override fun isNotEmpty(): R {
      return _isNotEmpty()
    }
  }

  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  class AssocOne<R> : Assoc<R> {
    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
  }
}
