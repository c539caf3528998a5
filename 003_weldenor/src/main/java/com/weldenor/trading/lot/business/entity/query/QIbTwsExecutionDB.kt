package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB
import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PBoolean
import io.ebean.typequery.PInteger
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

@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QIbTwsExecutionDB : QueryBean<IbTwsExecutionDB, QIbTwsExecutionDB> {
	
	companion object : EnhancedTransactional {
		
		private val _alias = QIbTwsExecutionDB(true)
		private val profileLocation = ProfileLocation.create()
		fun get_alias() = _alias
		
		fun forFetchGroup(): QIbTwsExecutionDB = QIbTwsExecutionDB(FetchGroup.queryFor(IbTwsExecutionDB::class.java)).setProfileLocation(profileLocation)
		
	}
	
	lateinit var uuid: PScalarComparable<QIbTwsExecutionDB, Uuid>
	lateinit var version: PLong<QIbTwsExecutionDB>
	lateinit var symbol: PString<QIbTwsExecutionDB>
	lateinit var accountId: PString<QIbTwsExecutionDB>
	lateinit var permId: PInteger<QIbTwsExecutionDB>
	lateinit var evMultiplier: PScalarComparable<QIbTwsExecutionDB, XBigNum>
	lateinit var lastLiquidity: PInteger<QIbTwsExecutionDB>
	lateinit var modelCode: PString<QIbTwsExecutionDB>
	lateinit var evRule: PString<QIbTwsExecutionDB>
	lateinit var orderRef: PString<QIbTwsExecutionDB>
	lateinit var avgPrice: PScalarComparable<QIbTwsExecutionDB, XBigNum>
	lateinit var cumQty: PScalarComparable<QIbTwsExecutionDB, XBigNum>
	lateinit var liquidation: PInteger<QIbTwsExecutionDB>
	lateinit var clientId: PInteger<QIbTwsExecutionDB>
	lateinit var yieldRedemptionDate: PInteger<QIbTwsExecutionDB>
	lateinit var `yield`: PScalarComparable<QIbTwsExecutionDB, XBigNum>
	lateinit var realizedPNL: PScalarComparable<QIbTwsExecutionDB, XBigNum>
	lateinit var currency: PString<QIbTwsExecutionDB>
	lateinit var commissionCurrency: PString<QIbTwsExecutionDB>
	lateinit var commission: PScalarComparable<QIbTwsExecutionDB, XBigNum>
	lateinit var price: PScalarComparable<QIbTwsExecutionDB, XBigNum>
	lateinit var settlement: PScalarComparable<QIbTwsExecutionDB, XBigNum>
	lateinit var shares: PScalarComparable<QIbTwsExecutionDB, XBigNum>
	lateinit var fxRatePrice: PScalarComparable<QIbTwsExecutionDB, XBigNum>
	lateinit var fxRateCommission: PScalarComparable<QIbTwsExecutionDB, XBigNum>
	lateinit var side: PString<QIbTwsExecutionDB>
	lateinit var executionExchange: PString<QIbTwsExecutionDB>
	lateinit var time: PScalarComparable<QIbTwsExecutionDB, Instant>
	lateinit var execId: PString<QIbTwsExecutionDB>
	lateinit var creationTimestamp: PScalarComparable<QIbTwsExecutionDB, Instant>
	lateinit var ignored: PBoolean<QIbTwsExecutionDB>
	lateinit var assigned: PBoolean<QIbTwsExecutionDB>
	lateinit var multiplier: PScalarComparable<QIbTwsExecutionDB, XBigNum>
	lateinit var associations: QExecutionAssociationDB.AssocMany<QIbTwsExecutionDB>
	
	constructor() : super(IbTwsExecutionDB::class.java)
	constructor(database: Database) : super(IbTwsExecutionDB::class.java, database)
	
	private constructor(alias: Boolean) : super(alias)
	init {
		uuid = PScalarComparable("uuid", this)
		version = PLong("version", this)
		symbol = PString("symbol", this)
		accountId = PString("accountId", this)
		permId = PInteger("permId", this)
		evMultiplier = PScalarComparable("evMultiplier", this)
		lastLiquidity = PInteger("lastLiquidity", this)
		modelCode = PString("modelCode", this)
		evRule = PString("evRule", this)
		orderRef = PString("orderRef", this)
		avgPrice = PScalarComparable("avgPrice", this)
		cumQty = PScalarComparable("cumQty", this)
		liquidation = PInteger("liquidation", this)
		clientId = PInteger("clientId", this)
		yieldRedemptionDate = PInteger("yieldRedemptionDate", this)
		`yield` = PScalarComparable("yield", this)
		realizedPNL = PScalarComparable("realizedPNL", this)
		currency = PString("currency", this)
		commissionCurrency = PString("commissionCurrency", this)
		commission = PScalarComparable("commission", this)
		price = PScalarComparable("price", this)
		settlement = PScalarComparable("settlement", this)
		shares = PScalarComparable("shares", this)
		fxRatePrice = PScalarComparable("fxRatePrice", this)
		fxRateCommission = PScalarComparable("fxRateCommission", this)
		side = PString("side", this)
		executionExchange = PString("executionExchange", this)
		time = PScalarComparable("time", this)
		execId = PString("execId", this)
		creationTimestamp = PScalarComparable("creationTimestamp", this)
		ignored = PBoolean("ignored", this)
		assigned = PBoolean("assigned", this)
		multiplier = PScalarComparable("multiplier", this)
		associations = QExecutionAssociationDB.AssocMany("associations", this)
	}
	
	private constructor(fetchGroupQuery: Query<IbTwsExecutionDB>) : super(fetchGroupQuery)
	private constructor(filter: ExpressionList<IbTwsExecutionDB>) : super(filter)
	override fun copy(): QIbTwsExecutionDB = QIbTwsExecutionDB(query().copy() as Query<IbTwsExecutionDB>)
	fun _uuid(): PScalarComparable<QIbTwsExecutionDB, Uuid> {
		if (!this::uuid.isInitialized) {
			uuid = PScalarComparable("uuid", this)
		}
		return uuid
	}
	
	fun _version(): PLong<QIbTwsExecutionDB> {
		if (!this::version.isInitialized) {
			version = PLong("version", this)
		}
		return version
	}
	
	fun _symbol(): PString<QIbTwsExecutionDB> {
		if (!this::symbol.isInitialized) {
			symbol = PString("symbol", this)
		}
		return symbol
	}
	
	fun _accountId(): PString<QIbTwsExecutionDB> {
		if (!this::accountId.isInitialized) {
			accountId = PString("accountId", this)
		}
		return accountId
	}
	
	fun _permId(): PInteger<QIbTwsExecutionDB> {
		if (!this::permId.isInitialized) {
			permId = PInteger("permId", this)
		}
		return permId
	}
	
	fun _evMultiplier(): PScalarComparable<QIbTwsExecutionDB, XBigNum> {
		if (!this::evMultiplier.isInitialized) {
			evMultiplier = PScalarComparable("evMultiplier", this)
		}
		return evMultiplier
	}
	
	fun _lastLiquidity(): PInteger<QIbTwsExecutionDB> {
		if (!this::lastLiquidity.isInitialized) {
			lastLiquidity = PInteger("lastLiquidity", this)
		}
		return lastLiquidity
	}
	
	fun _modelCode(): PString<QIbTwsExecutionDB> {
		if (!this::modelCode.isInitialized) {
			modelCode = PString("modelCode", this)
		}
		return modelCode
	}
	
	fun _evRule(): PString<QIbTwsExecutionDB> {
		if (!this::evRule.isInitialized) {
			evRule = PString("evRule", this)
		}
		return evRule
	}
	
	fun _orderRef(): PString<QIbTwsExecutionDB> {
		if (!this::orderRef.isInitialized) {
			orderRef = PString("orderRef", this)
		}
		return orderRef
	}
	
	fun _avgPrice(): PScalarComparable<QIbTwsExecutionDB, XBigNum> {
		if (!this::avgPrice.isInitialized) {
			avgPrice = PScalarComparable("avgPrice", this)
		}
		return avgPrice
	}
	
	fun _cumQty(): PScalarComparable<QIbTwsExecutionDB, XBigNum> {
		if (!this::cumQty.isInitialized) {
			cumQty = PScalarComparable("cumQty", this)
		}
		return cumQty
	}
	
	fun _liquidation(): PInteger<QIbTwsExecutionDB> {
		if (!this::liquidation.isInitialized) {
			liquidation = PInteger("liquidation", this)
		}
		return liquidation
	}
	
	fun _clientId(): PInteger<QIbTwsExecutionDB> {
		if (!this::clientId.isInitialized) {
			clientId = PInteger("clientId", this)
		}
		return clientId
	}
	
	fun _yieldRedemptionDate(): PInteger<QIbTwsExecutionDB> {
		if (!this::yieldRedemptionDate.isInitialized) {
			yieldRedemptionDate = PInteger("yieldRedemptionDate", this)
		}
		return yieldRedemptionDate
	}
	
	fun _yield(): PScalarComparable<QIbTwsExecutionDB, XBigNum> {
		if (!this::`yield`.isInitialized) {
			`yield` = PScalarComparable("yield", this)
		}
		return `yield`
	}
	
	fun _realizedPNL(): PScalarComparable<QIbTwsExecutionDB, XBigNum> {
		if (!this::realizedPNL.isInitialized) {
			realizedPNL = PScalarComparable("realizedPNL", this)
		}
		return realizedPNL
	}
	
	fun _currency(): PString<QIbTwsExecutionDB> {
		if (!this::currency.isInitialized) {
			currency = PString("currency", this)
		}
		return currency
	}
	
	fun _commissionCurrency(): PString<QIbTwsExecutionDB> {
		if (!this::commissionCurrency.isInitialized) {
			commissionCurrency = PString("commissionCurrency", this)
		}
		return commissionCurrency
	}
	
	fun _commission(): PScalarComparable<QIbTwsExecutionDB, XBigNum> {
		if (!this::commission.isInitialized) {
			commission = PScalarComparable("commission", this)
		}
		return commission
	}
	
	fun _price(): PScalarComparable<QIbTwsExecutionDB, XBigNum> {
		if (!this::price.isInitialized) {
			price = PScalarComparable("price", this)
		}
		return price
	}
	
	fun _settlement(): PScalarComparable<QIbTwsExecutionDB, XBigNum> {
		if (!this::settlement.isInitialized) {
			settlement = PScalarComparable("settlement", this)
		}
		return settlement
	}
	
	fun _shares(): PScalarComparable<QIbTwsExecutionDB, XBigNum> {
		if (!this::shares.isInitialized) {
			shares = PScalarComparable("shares", this)
		}
		return shares
	}
	
	fun _fxRatePrice(): PScalarComparable<QIbTwsExecutionDB, XBigNum> {
		if (!this::fxRatePrice.isInitialized) {
			fxRatePrice = PScalarComparable("fxRatePrice", this)
		}
		return fxRatePrice
	}
	
	fun _fxRateCommission(): PScalarComparable<QIbTwsExecutionDB, XBigNum> {
		if (!this::fxRateCommission.isInitialized) {
			fxRateCommission = PScalarComparable("fxRateCommission", this)
		}
		return fxRateCommission
	}
	
	fun _side(): PString<QIbTwsExecutionDB> {
		if (!this::side.isInitialized) {
			side = PString("side", this)
		}
		return side
	}
	
	fun _executionExchange(): PString<QIbTwsExecutionDB> {
		if (!this::executionExchange.isInitialized) {
			executionExchange = PString("executionExchange", this)
		}
		return executionExchange
	}
	
	fun _time(): PScalarComparable<QIbTwsExecutionDB, Instant> {
		if (!this::time.isInitialized) {
			time = PScalarComparable("time", this)
		}
		return time
	}
	
	fun _execId(): PString<QIbTwsExecutionDB> {
		if (!this::execId.isInitialized) {
			execId = PString("execId", this)
		}
		return execId
	}
	
	fun _creationTimestamp(): PScalarComparable<QIbTwsExecutionDB, Instant> {
		if (!this::creationTimestamp.isInitialized) {
			creationTimestamp = PScalarComparable("creationTimestamp", this)
		}
		return creationTimestamp
	}
	
	fun _ignored(): PBoolean<QIbTwsExecutionDB> {
		if (!this::ignored.isInitialized) {
			ignored = PBoolean("ignored", this)
		}
		return ignored
	}
	
	fun _assigned(): PBoolean<QIbTwsExecutionDB> {
		if (!this::assigned.isInitialized) {
			assigned = PBoolean("assigned", this)
		}
		return assigned
	}
	
	fun _multiplier(): PScalarComparable<QIbTwsExecutionDB, XBigNum> {
		if (!this::multiplier.isInitialized) {
			multiplier = PScalarComparable("multiplier", this)
		}
		return multiplier
	}
	
	fun _associations(): QExecutionAssociationDB.AssocMany<QIbTwsExecutionDB> {
		if (!this::associations.isInitialized) {
			associations = QExecutionAssociationDB.AssocMany("associations", this)
		}
		return associations
	}
	
	@AlreadyEnhancedMarker
	@Generated("io.ebean.querybean.generator")
	@TypeQueryBean("v1")
	abstract class Assoc<R> : TQAssocBean<IbTwsExecutionDB, R, QIbTwsExecutionDB> {
		
		lateinit var uuid: PScalarComparable<R, Uuid>
		lateinit var version: PLong<R>
		lateinit var symbol: PString<R>
		lateinit var accountId: PString<R>
		lateinit var permId: PInteger<R>
		lateinit var evMultiplier: PScalarComparable<R, XBigNum>
		lateinit var lastLiquidity: PInteger<R>
		lateinit var modelCode: PString<R>
		lateinit var evRule: PString<R>
		lateinit var orderRef: PString<R>
		lateinit var avgPrice: PScalarComparable<R, XBigNum>
		lateinit var cumQty: PScalarComparable<R, XBigNum>
		lateinit var liquidation: PInteger<R>
		lateinit var clientId: PInteger<R>
		lateinit var yieldRedemptionDate: PInteger<R>
		lateinit var `yield`: PScalarComparable<R, XBigNum>
		lateinit var realizedPNL: PScalarComparable<R, XBigNum>
		lateinit var currency: PString<R>
		lateinit var commissionCurrency: PString<R>
		lateinit var commission: PScalarComparable<R, XBigNum>
		lateinit var price: PScalarComparable<R, XBigNum>
		lateinit var settlement: PScalarComparable<R, XBigNum>
		lateinit var shares: PScalarComparable<R, XBigNum>
		lateinit var fxRatePrice: PScalarComparable<R, XBigNum>
		lateinit var fxRateCommission: PScalarComparable<R, XBigNum>
		lateinit var side: PString<R>
		lateinit var executionExchange: PString<R>
		lateinit var time: PScalarComparable<R, Instant>
		lateinit var execId: PString<R>
		lateinit var creationTimestamp: PScalarComparable<R, Instant>
		lateinit var ignored: PBoolean<R>
		lateinit var assigned: PBoolean<R>
		lateinit var multiplier: PScalarComparable<R, XBigNum>
		lateinit var associations: QExecutionAssociationDB.AssocMany<R>
		protected constructor(name: String, root: R) : super(name, root)
		protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
		// Properties are created for every constructor, so direct access (q.x.name.eq) works like _x().
		init { _uuid(); _version(); _symbol(); _accountId(); _permId(); _evMultiplier(); _lastLiquidity(); _modelCode(); _evRule(); _orderRef(); _avgPrice(); _cumQty(); _liquidation(); _clientId(); _yieldRedemptionDate(); _yield(); _realizedPNL(); _currency(); _commissionCurrency(); _commission(); _price(); _settlement(); _shares(); _fxRatePrice(); _fxRateCommission(); _side(); _executionExchange(); _time(); _execId(); _creationTimestamp(); _ignored(); _assigned(); _multiplier(); _associations() }
		fun _uuid(): PScalarComparable<R, Uuid> {
			if (!this::uuid.isInitialized) {
				uuid = PScalarComparable("uuid", _root, _name)
			}
			return uuid
		}
		
		fun _version(): PLong<R> {
			if (!this::version.isInitialized) {
				version = PLong("version", _root, _name)
			}
			return version
		}
		
		fun _symbol(): PString<R> {
			if (!this::symbol.isInitialized) {
				symbol = PString("symbol", _root, _name)
			}
			return symbol
		}
		
		fun _accountId(): PString<R> {
			if (!this::accountId.isInitialized) {
				accountId = PString("accountId", _root, _name)
			}
			return accountId
		}
		
		fun _permId(): PInteger<R> {
			if (!this::permId.isInitialized) {
				permId = PInteger("permId", _root, _name)
			}
			return permId
		}
		
		fun _evMultiplier(): PScalarComparable<R, XBigNum> {
			if (!this::evMultiplier.isInitialized) {
				evMultiplier = PScalarComparable("evMultiplier", _root, _name)
			}
			return evMultiplier
		}
		
		fun _lastLiquidity(): PInteger<R> {
			if (!this::lastLiquidity.isInitialized) {
				lastLiquidity = PInteger("lastLiquidity", _root, _name)
			}
			return lastLiquidity
		}
		
		fun _modelCode(): PString<R> {
			if (!this::modelCode.isInitialized) {
				modelCode = PString("modelCode", _root, _name)
			}
			return modelCode
		}
		
		fun _evRule(): PString<R> {
			if (!this::evRule.isInitialized) {
				evRule = PString("evRule", _root, _name)
			}
			return evRule
		}
		
		fun _orderRef(): PString<R> {
			if (!this::orderRef.isInitialized) {
				orderRef = PString("orderRef", _root, _name)
			}
			return orderRef
		}
		
		fun _avgPrice(): PScalarComparable<R, XBigNum> {
			if (!this::avgPrice.isInitialized) {
				avgPrice = PScalarComparable("avgPrice", _root, _name)
			}
			return avgPrice
		}
		
		fun _cumQty(): PScalarComparable<R, XBigNum> {
			if (!this::cumQty.isInitialized) {
				cumQty = PScalarComparable("cumQty", _root, _name)
			}
			return cumQty
		}
		
		fun _liquidation(): PInteger<R> {
			if (!this::liquidation.isInitialized) {
				liquidation = PInteger("liquidation", _root, _name)
			}
			return liquidation
		}
		
		fun _clientId(): PInteger<R> {
			if (!this::clientId.isInitialized) {
				clientId = PInteger("clientId", _root, _name)
			}
			return clientId
		}
		
		fun _yieldRedemptionDate(): PInteger<R> {
			if (!this::yieldRedemptionDate.isInitialized) {
				yieldRedemptionDate = PInteger("yieldRedemptionDate", _root, _name)
			}
			return yieldRedemptionDate
		}
		
		fun _yield(): PScalarComparable<R, XBigNum> {
			if (!this::`yield`.isInitialized) {
				`yield` = PScalarComparable("yield", _root, _name)
			}
			return `yield`
		}
		
		fun _realizedPNL(): PScalarComparable<R, XBigNum> {
			if (!this::realizedPNL.isInitialized) {
				realizedPNL = PScalarComparable("realizedPNL", _root, _name)
			}
			return realizedPNL
		}
		
		fun _currency(): PString<R> {
			if (!this::currency.isInitialized) {
				currency = PString("currency", _root, _name)
			}
			return currency
		}
		
		fun _commissionCurrency(): PString<R> {
			if (!this::commissionCurrency.isInitialized) {
				commissionCurrency = PString("commissionCurrency", _root, _name)
			}
			return commissionCurrency
		}
		
		fun _commission(): PScalarComparable<R, XBigNum> {
			if (!this::commission.isInitialized) {
				commission = PScalarComparable("commission", _root, _name)
			}
			return commission
		}
		
		fun _price(): PScalarComparable<R, XBigNum> {
			if (!this::price.isInitialized) {
				price = PScalarComparable("price", _root, _name)
			}
			return price
		}
		
		fun _settlement(): PScalarComparable<R, XBigNum> {
			if (!this::settlement.isInitialized) {
				settlement = PScalarComparable("settlement", _root, _name)
			}
			return settlement
		}
		
		fun _shares(): PScalarComparable<R, XBigNum> {
			if (!this::shares.isInitialized) {
				shares = PScalarComparable("shares", _root, _name)
			}
			return shares
		}
		
		fun _fxRatePrice(): PScalarComparable<R, XBigNum> {
			if (!this::fxRatePrice.isInitialized) {
				fxRatePrice = PScalarComparable("fxRatePrice", _root, _name)
			}
			return fxRatePrice
		}
		
		fun _fxRateCommission(): PScalarComparable<R, XBigNum> {
			if (!this::fxRateCommission.isInitialized) {
				fxRateCommission = PScalarComparable("fxRateCommission", _root, _name)
			}
			return fxRateCommission
		}
		
		fun _side(): PString<R> {
			if (!this::side.isInitialized) {
				side = PString("side", _root, _name)
			}
			return side
		}
		
		fun _executionExchange(): PString<R> {
			if (!this::executionExchange.isInitialized) {
				executionExchange = PString("executionExchange", _root, _name)
			}
			return executionExchange
		}
		
		fun _time(): PScalarComparable<R, Instant> {
			if (!this::time.isInitialized) {
				time = PScalarComparable("time", _root, _name)
			}
			return time
		}
		
		fun _execId(): PString<R> {
			if (!this::execId.isInitialized) {
				execId = PString("execId", _root, _name)
			}
			return execId
		}
		
		fun _creationTimestamp(): PScalarComparable<R, Instant> {
			if (!this::creationTimestamp.isInitialized) {
				creationTimestamp = PScalarComparable("creationTimestamp", _root, _name)
			}
			return creationTimestamp
		}
		
		fun _ignored(): PBoolean<R> {
			if (!this::ignored.isInitialized) {
				ignored = PBoolean("ignored", _root, _name)
			}
			return ignored
		}
		
		fun _assigned(): PBoolean<R> {
			if (!this::assigned.isInitialized) {
				assigned = PBoolean("assigned", _root, _name)
			}
			return assigned
		}
		
		fun _multiplier(): PScalarComparable<R, XBigNum> {
			if (!this::multiplier.isInitialized) {
				multiplier = PScalarComparable("multiplier", _root, _name)
			}
			return multiplier
		}
		
		fun _associations(): QExecutionAssociationDB.AssocMany<R> {
			if (!this::associations.isInitialized) {
				associations = QExecutionAssociationDB.AssocMany("associations", _root, _name)
			}
			return associations
		}
		
	}
	
	@AlreadyEnhancedMarker
	@Generated("io.ebean.querybean.generator")
	@TypeQueryBean("v1")
	class AssocMany<R> : Assoc<R>, TQAssocMany<IbTwsExecutionDB, R, QIbTwsExecutionDB>, EnhancedTransactional {
		
		companion object {
			private val profileLocation = ProfileLocation.create()
		}
		
		constructor(name: String, root: R) : super(name, root)
		constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
		
		override fun filterMany(apply: Consumer<QIbTwsExecutionDB>): R {
			val list = _newExpressionList<IbTwsExecutionDB>()
			apply.accept(QIbTwsExecutionDB(list).setProfileLocation(profileLocation))
			return _filterMany(list)
		}
		
		override fun filterMany(filter: ExpressionList<IbTwsExecutionDB>): R = _filterMany(filter)
		override fun filterManyRaw(rawExpressions: String, vararg params: Any?): R = _filterManyRaw(rawExpressions, *params)
		override fun isEmpty(): R = _isEmpty()
		override fun isNotEmpty(): R = _isNotEmpty()
	}
	
	@AlreadyEnhancedMarker
	@Generated("io.ebean.querybean.generator")
	@TypeQueryBean("v1")
	class AssocOne<R> : Assoc<R> {
		
		constructor(name: String, root: R) : super(name, root)
		constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
		
	}
	
}
