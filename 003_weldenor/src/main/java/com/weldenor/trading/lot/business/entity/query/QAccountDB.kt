package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.AccountDB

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

import kotlin.uuid.Uuid

@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
@AlreadyEnhancedMarker
class QAccountDB : QueryBean<AccountDB, QAccountDB> {
	constructor() : super(AccountDB::class.java)
	constructor(database: Database) : super(AccountDB::class.java, database)
	private constructor(alias: Boolean) : super(alias) {
		uuidField = PScalarComparable<QAccountDB, Uuid>("uuid", this)
		versionField = PLong<QAccountDB>("version", this)
		nameField = PString<QAccountDB>("name", this)
		accountNbrField = PString<QAccountDB>("accountNbr", this)
		baseCurrencyField = PString<QAccountDB>("baseCurrency", this)
		descriptionField = PString<QAccountDB>("description", this)
		demoField = PBoolean<QAccountDB>("demo", this)
	}
	private constructor(fgQuery: Query<AccountDB>) : super(fgQuery)
	private constructor(filter: ExpressionList<AccountDB>) : super(filter)
	override fun copy(): QAccountDB {
		return QAccountDB(query().copy())
	}
	
	// property paths are created lazily on first access
	private var uuidField:PScalarComparable<QAccountDB, Uuid>? = null
	
	var uuid: PScalarComparable<QAccountDB, Uuid>
		get() = _uuid()
		set(value) {
			uuidField = value
		}
	fun _uuid(): PScalarComparable<QAccountDB, Uuid> {
		if (uuidField == null) {
			uuidField = PScalarComparable<QAccountDB, Uuid>("uuid", this)
		}
		return uuidField!!
	}
	
	private var versionField:PLong<QAccountDB>? = null
	
	var version: PLong<QAccountDB>
		get() = _version()
		set(value) {
			versionField = value
		}
	fun _version(): PLong<QAccountDB> {
		if (versionField == null) {
			versionField = PLong<QAccountDB>("version", this)
		}
		return versionField!!
	}
	
	private var nameField:PString<QAccountDB>? = null
	
	var name: PString<QAccountDB>
		get() = _name()
		set(value) {
			nameField = value
		}
	fun _name(): PString<QAccountDB> {
		if (nameField == null) {
			nameField = PString<QAccountDB>("name", this)
		}
		return nameField!!
	}
	
	private var accountNbrField:PString<QAccountDB>? = null
	
	var accountNbr: PString<QAccountDB>
		get() = _accountNbr()
		set(value) {
			accountNbrField = value
		}
	fun _accountNbr(): PString<QAccountDB> {
		if (accountNbrField == null) {
			accountNbrField = PString<QAccountDB>("accountNbr", this)
		}
		return accountNbrField!!
	}
	
	private var baseCurrencyField:PString<QAccountDB>? = null
	
	var baseCurrency: PString<QAccountDB>
		get() = _baseCurrency()
		set(value) {
			baseCurrencyField = value
		}
	fun _baseCurrency(): PString<QAccountDB> {
		if (baseCurrencyField == null) {
			baseCurrencyField = PString<QAccountDB>("baseCurrency", this)
		}
		return baseCurrencyField!!
	}
	
	private var descriptionField:PString<QAccountDB>? = null
	
	var description: PString<QAccountDB>
		get() = _description()
		set(value) {
			descriptionField = value
		}
	fun _description(): PString<QAccountDB> {
		if (descriptionField == null) {
			descriptionField = PString<QAccountDB>("description", this)
		}
		return descriptionField!!
	}
	
	private var demoField:PBoolean<QAccountDB>? = null
	
	var demo: PBoolean<QAccountDB>
		get() = _demo()
		set(value) {
			demoField = value
		}
	fun _demo(): PBoolean<QAccountDB> {
		if (demoField == null) {
			demoField = PBoolean<QAccountDB>("demo", this)
		}
		return demoField!!
	}

	@AlreadyEnhancedMarker
	@Generated("io.ebean.querybean.generator")
	@TypeQueryBean("v1")
	abstract class Assoc<R> : TQAssocBean<AccountDB, R, QAccountDB> {
		protected constructor(name: String, root: R) : super(name, root)
		protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
		
		private var uuidField:PScalarComparable<R, Uuid>? = null
		
		var uuid: PScalarComparable<R, Uuid>
			get() = _uuid()
			set(value) {
				uuidField = value
			}
		open fun _uuid(): PScalarComparable<R, Uuid> {
			if (uuidField == null) {
				uuidField = PScalarComparable<R, Uuid>("uuid", _root, _name)
			}
			return uuidField!!
		}
		
		private var versionField:PLong<R>? = null
		
		var version: PLong<R>
			get() = _version()
			set(value) {
				versionField = value
			}
		open fun _version(): PLong<R> {
			if (versionField == null) {
				versionField = PLong<R>("version", _root, _name)
			}
			return versionField!!
		}
		
		private var nameField:PString<R>? = null
		
		var name: PString<R>
			get() = _name()
			set(value) {
				nameField = value
			}
		open fun _name(): PString<R> {
			if (nameField == null) {
				nameField = PString<R>("name", _root, _name)
			}
			return nameField!!
		}
		
		private var accountNbrField:PString<R>? = null
		
		var accountNbr: PString<R>
			get() = _accountNbr()
			set(value) {
				accountNbrField = value
			}
		open fun _accountNbr(): PString<R> {
			if (accountNbrField == null) {
				accountNbrField = PString<R>("accountNbr", _root, _name)
			}
			return accountNbrField!!
		}
		
		private var baseCurrencyField:PString<R>? = null
		
		var baseCurrency: PString<R>
			get() = _baseCurrency()
			set(value) {
				baseCurrencyField = value
			}
		open fun _baseCurrency(): PString<R> {
			if (baseCurrencyField == null) {
				baseCurrencyField = PString<R>("baseCurrency", _root, _name)
			}
			return baseCurrencyField!!
		}
		
		private var descriptionField:PString<R>? = null
		
		var description: PString<R>
			get() = _description()
			set(value) {
				descriptionField = value
			}
		open fun _description(): PString<R> {
			if (descriptionField == null) {
				descriptionField = PString<R>("description", _root, _name)
			}
			return descriptionField!!
		}
		
		private var demoField:PBoolean<R>? = null
		
		var demo: PBoolean<R>
			get() = _demo()
			set(value) {
				demoField = value
			}
		open fun _demo(): PBoolean<R> {
			if (demoField == null) {
				demoField = PBoolean<R>("demo", _root, _name)
			}
			return demoField!!
		}
	}

	@AlreadyEnhancedMarker
	@Generated("io.ebean.querybean.generator")
	@TypeQueryBean("v1")
	class AssocMany<R> : Assoc<R>, TQAssocMany<AccountDB, R, QAccountDB>, EnhancedTransactional {
		constructor(name: String, root: R) : super(name, root)
		constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
		
		companion object {
			private val profileLocation:ProfileLocation = ProfileLocation.create()

		}
		
		override fun filterMany(apply: Consumer<QAccountDB>): R {
			val filter = _newExpressionList<AccountDB>()
			apply.accept(QAccountDB(filter).setProfileLocation(profileLocation))
			return _filterMany(filter)
		}
		override fun filterMany(filter: ExpressionList<AccountDB>): R {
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

	@AlreadyEnhancedMarker
	@Generated("io.ebean.querybean.generator")
	@TypeQueryBean("v1")
	class AssocOne<R> : Assoc<R> {
		constructor(name: String, root: R) : super(name, root)
		constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
		
	}
	companion object : EnhancedTransactional {
		val _alias:QAccountDB = QAccountDB(true)
		
		private val profileLocation:ProfileLocation = ProfileLocation.create()

		fun forFetchGroup():QAccountDB {
			return QAccountDB(FetchGroup.queryFor(AccountDB::class.java)).setProfileLocation(profileLocation)
		}
		
		
	}

}
