package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.UserDB

import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PLong
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean

import java.util.function.Consumer

@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QUserDB : QueryBean<UserDB, QUserDB> {

    // Property paths, created on first access
    private var idField: PLong<QUserDB>? = null
    private var versionField: PLong<QUserDB>? = null
    private var usernameField: PString<QUserDB>? = null
    private var passwordField: PString<QUserDB>? = null
    private var accountsField: QAccountDB.AssocMany<QUserDB>? = null
    private var connectionsField: QConnectionDB.AssocMany<QUserDB>? = null
    private var cronJobsField: QCronJobDB.AssocMany<QUserDB>? = null
    private var logEntriesField: QLogEntryDB.AssocMany<QUserDB>? = null
    private var strategiesField: QStrategyDB.AssocMany<QUserDB>? = null
    private var symbolListsField: QSymbolListDB.AssocMany<QUserDB>? = null
    private var tradesField: QTradeDB.AssocMany<QUserDB>? = null
    private var workspacesField: QWorkspaceDB.AssocMany<QUserDB>? = null
    private var defaultWorkspaceField: QWorkspaceDB.AssocOne<QUserDB>? = null
    private var configField: QConfigDB.AssocOne<QUserDB>? = null

    var id: PLong<QUserDB>
        get() = _id()
        set(value) { idField = value }
    var version: PLong<QUserDB>
        get() = _version()
        set(value) { versionField = value }
    var username: PString<QUserDB>
        get() = _username()
        set(value) { usernameField = value }
    var password: PString<QUserDB>
        get() = _password()
        set(value) { passwordField = value }
    var accounts: QAccountDB.AssocMany<QUserDB>
        get() = _accounts()
        set(value) { accountsField = value }
    var connections: QConnectionDB.AssocMany<QUserDB>
        get() = _connections()
        set(value) { connectionsField = value }
    var cronJobs: QCronJobDB.AssocMany<QUserDB>
        get() = _cronJobs()
        set(value) { cronJobsField = value }
    var logEntries: QLogEntryDB.AssocMany<QUserDB>
        get() = _logEntries()
        set(value) { logEntriesField = value }
    var strategies: QStrategyDB.AssocMany<QUserDB>
        get() = _strategies()
        set(value) { strategiesField = value }
    var symbolLists: QSymbolListDB.AssocMany<QUserDB>
        get() = _symbolLists()
        set(value) { symbolListsField = value }
    var trades: QTradeDB.AssocMany<QUserDB>
        get() = _trades()
        set(value) { tradesField = value }
    var workspaces: QWorkspaceDB.AssocMany<QUserDB>
        get() = _workspaces()
        set(value) { workspacesField = value }
    var defaultWorkspace: QWorkspaceDB.AssocOne<QUserDB>
        get() = _defaultWorkspace()
        set(value) { defaultWorkspaceField = value }
    var config: QConfigDB.AssocOne<QUserDB>
        get() = _config()
        set(value) { configField = value }

    companion object: EnhancedTransactional {
        private lateinit var profileLocation: ProfileLocation

        val _alias = QUserDB(true)

        init {
            initProfileLocations()
        }

        fun forFetchGroup(): QUserDB {
            val query = FetchGroup.queryFor(UserDB::class.java)
            return QUserDB(query).setProfileLocation(profileLocation) as QUserDB
        }

        private fun initProfileLocations() {
            profileLocation = ProfileLocation.create()
        }
    }

    constructor() : super(UserDB::class.java)
    constructor(database: Database) : super(UserDB::class.java, database)

    private constructor(alias: Boolean) : super(alias) {
        this.id = PLong<QUserDB>("id", this)
        this.version = PLong<QUserDB>("version", this)
        this.username = PString<QUserDB>("username", this)
        this.password = PString<QUserDB>("password", this)
        this.accounts = QAccountDB.AssocMany<QUserDB>("accounts", this)
        this.connections = QConnectionDB.AssocMany<QUserDB>("connections", this)
        this.cronJobs = QCronJobDB.AssocMany<QUserDB>("cronJobs", this)
        this.logEntries = QLogEntryDB.AssocMany<QUserDB>("logEntries", this)
        this.strategies = QStrategyDB.AssocMany<QUserDB>("strategies", this)
        this.symbolLists = QSymbolListDB.AssocMany<QUserDB>("symbolLists", this)
        this.trades = QTradeDB.AssocMany<QUserDB>("trades", this)
        this.workspaces = QWorkspaceDB.AssocMany<QUserDB>("workspaces", this)
        this.defaultWorkspace = QWorkspaceDB.AssocOne<QUserDB>("defaultWorkspace", this)
        this.config = QConfigDB.AssocOne<QUserDB>("config", this)
    }

    private constructor(fetchGroupQuery: Query<UserDB>) : super(fetchGroupQuery)
    private constructor(filter: ExpressionList<UserDB>) : super(filter)

    override fun copy(): QUserDB {
        return QUserDB(query().copy() as Query<UserDB>)
    }

    fun _id(): PLong<QUserDB> {
        if (idField == null) {
            this.idField = PLong<QUserDB>("id", this)
        }
        return idField!!
    }

    fun _version(): PLong<QUserDB> {
        if (versionField == null) {
            this.versionField = PLong<QUserDB>("version", this)
        }
        return versionField!!
    }

    fun _username(): PString<QUserDB> {
        if (usernameField == null) {
            this.usernameField = PString<QUserDB>("username", this)
        }
        return usernameField!!
    }

    fun _password(): PString<QUserDB> {
        if (passwordField == null) {
            this.passwordField = PString<QUserDB>("password", this)
        }
        return passwordField!!
    }

    fun _accounts(): QAccountDB.AssocMany<QUserDB> {
        if (accountsField == null) {
            this.accountsField = QAccountDB.AssocMany<QUserDB>("accounts", this)
        }
        return accountsField!!
    }

    fun _connections(): QConnectionDB.AssocMany<QUserDB> {
        if (connectionsField == null) {
            this.connectionsField = QConnectionDB.AssocMany<QUserDB>("connections", this)
        }
        return connectionsField!!
    }

    fun _cronJobs(): QCronJobDB.AssocMany<QUserDB> {
        if (cronJobsField == null) {
            this.cronJobsField = QCronJobDB.AssocMany<QUserDB>("cronJobs", this)
        }
        return cronJobsField!!
    }

    fun _logEntries(): QLogEntryDB.AssocMany<QUserDB> {
        if (logEntriesField == null) {
            this.logEntriesField = QLogEntryDB.AssocMany<QUserDB>("logEntries", this)
        }
        return logEntriesField!!
    }

    fun _strategies(): QStrategyDB.AssocMany<QUserDB> {
        if (strategiesField == null) {
            this.strategiesField = QStrategyDB.AssocMany<QUserDB>("strategies", this)
        }
        return strategiesField!!
    }

    fun _symbolLists(): QSymbolListDB.AssocMany<QUserDB> {
        if (symbolListsField == null) {
            this.symbolListsField = QSymbolListDB.AssocMany<QUserDB>("symbolLists", this)
        }
        return symbolListsField!!
    }

    fun _trades(): QTradeDB.AssocMany<QUserDB> {
        if (tradesField == null) {
            this.tradesField = QTradeDB.AssocMany<QUserDB>("trades", this)
        }
        return tradesField!!
    }

    fun _workspaces(): QWorkspaceDB.AssocMany<QUserDB> {
        if (workspacesField == null) {
            this.workspacesField = QWorkspaceDB.AssocMany<QUserDB>("workspaces", this)
        }
        return workspacesField!!
    }

    fun _defaultWorkspace(): QWorkspaceDB.AssocOne<QUserDB> {
        if (defaultWorkspaceField == null) {
            this.defaultWorkspaceField = QWorkspaceDB.AssocOne<QUserDB>("defaultWorkspace", this)
        }
        return defaultWorkspaceField!!
    }

    fun _config(): QConfigDB.AssocOne<QUserDB> {
        if (configField == null) {
            this.configField = QConfigDB.AssocOne<QUserDB>("config", this)
        }
        return configField!!
    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    abstract class Assoc<R> : TQAssocBean<UserDB, R, QUserDB> {

        protected constructor(name: String, root: R) : super(name, root)
        protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        // Property paths below this association, created on first access
        private var idField: PLong<R>? = null
        private var versionField: PLong<R>? = null
        private var usernameField: PString<R>? = null
        private var passwordField: PString<R>? = null
        private var accountsField: QAccountDB.AssocMany<R>? = null
        private var connectionsField: QConnectionDB.AssocMany<R>? = null
        private var cronJobsField: QCronJobDB.AssocMany<R>? = null
        private var logEntriesField: QLogEntryDB.AssocMany<R>? = null
        private var strategiesField: QStrategyDB.AssocMany<R>? = null
        private var symbolListsField: QSymbolListDB.AssocMany<R>? = null
        private var tradesField: QTradeDB.AssocMany<R>? = null
        private var workspacesField: QWorkspaceDB.AssocMany<R>? = null
        private var defaultWorkspaceField: QWorkspaceDB.AssocOne<R>? = null
        private var configField: QConfigDB.AssocOne<R>? = null

        var id: PLong<R>
            get() = _id()
            set(value) { idField = value }
        var version: PLong<R>
            get() = _version()
            set(value) { versionField = value }
        var username: PString<R>
            get() = _username()
            set(value) { usernameField = value }
        var password: PString<R>
            get() = _password()
            set(value) { passwordField = value }
        var accounts: QAccountDB.AssocMany<R>
            get() = _accounts()
            set(value) { accountsField = value }
        var connections: QConnectionDB.AssocMany<R>
            get() = _connections()
            set(value) { connectionsField = value }
        var cronJobs: QCronJobDB.AssocMany<R>
            get() = _cronJobs()
            set(value) { cronJobsField = value }
        var logEntries: QLogEntryDB.AssocMany<R>
            get() = _logEntries()
            set(value) { logEntriesField = value }
        var strategies: QStrategyDB.AssocMany<R>
            get() = _strategies()
            set(value) { strategiesField = value }
        var symbolLists: QSymbolListDB.AssocMany<R>
            get() = _symbolLists()
            set(value) { symbolListsField = value }
        var trades: QTradeDB.AssocMany<R>
            get() = _trades()
            set(value) { tradesField = value }
        var workspaces: QWorkspaceDB.AssocMany<R>
            get() = _workspaces()
            set(value) { workspacesField = value }
        var defaultWorkspace: QWorkspaceDB.AssocOne<R>
            get() = _defaultWorkspace()
            set(value) { defaultWorkspaceField = value }
        var config: QConfigDB.AssocOne<R>
            get() = _config()
            set(value) { configField = value }

        fun _id(): PLong<R> {
            if (idField == null) {
                idField = PLong<R>("id", _root, _name)
            }
            return idField!!
        }

        fun _version(): PLong<R> {
            if (versionField == null) {
                versionField = PLong<R>("version", _root, _name)
            }
            return versionField!!
        }

        fun _username(): PString<R> {
            if (usernameField == null) {
                usernameField = PString<R>("username", _root, _name)
            }
            return usernameField!!
        }

        fun _password(): PString<R> {
            if (passwordField == null) {
                passwordField = PString<R>("password", _root, _name)
            }
            return passwordField!!
        }

        fun _accounts(): QAccountDB.AssocMany<R> {
            if (accountsField == null) {
                accountsField = QAccountDB.AssocMany<R>("accounts", _root, _name)
            }
            return accountsField!!
        }

        fun _connections(): QConnectionDB.AssocMany<R> {
            if (connectionsField == null) {
                connectionsField = QConnectionDB.AssocMany<R>("connections", _root, _name)
            }
            return connectionsField!!
        }

        fun _cronJobs(): QCronJobDB.AssocMany<R> {
            if (cronJobsField == null) {
                cronJobsField = QCronJobDB.AssocMany<R>("cronJobs", _root, _name)
            }
            return cronJobsField!!
        }

        fun _logEntries(): QLogEntryDB.AssocMany<R> {
            if (logEntriesField == null) {
                logEntriesField = QLogEntryDB.AssocMany<R>("logEntries", _root, _name)
            }
            return logEntriesField!!
        }

        fun _strategies(): QStrategyDB.AssocMany<R> {
            if (strategiesField == null) {
                strategiesField = QStrategyDB.AssocMany<R>("strategies", _root, _name)
            }
            return strategiesField!!
        }

        fun _symbolLists(): QSymbolListDB.AssocMany<R> {
            if (symbolListsField == null) {
                symbolListsField = QSymbolListDB.AssocMany<R>("symbolLists", _root, _name)
            }
            return symbolListsField!!
        }

        fun _trades(): QTradeDB.AssocMany<R> {
            if (tradesField == null) {
                tradesField = QTradeDB.AssocMany<R>("trades", _root, _name)
            }
            return tradesField!!
        }

        fun _workspaces(): QWorkspaceDB.AssocMany<R> {
            if (workspacesField == null) {
                workspacesField = QWorkspaceDB.AssocMany<R>("workspaces", _root, _name)
            }
            return workspacesField!!
        }

        fun _defaultWorkspace(): QWorkspaceDB.AssocOne<R> {
            if (defaultWorkspaceField == null) {
                defaultWorkspaceField = QWorkspaceDB.AssocOne<R>("defaultWorkspace", _root, _name)
            }
            return defaultWorkspaceField!!
        }

        fun _config(): QConfigDB.AssocOne<R> {
            if (configField == null) {
                configField = QConfigDB.AssocOne<R>("config", _root, _name)
            }
            return configField!!
        }
    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocMany<R> : Assoc<R>, TQAssocMany<UserDB, R, QUserDB>, EnhancedTransactional {

        constructor(name: String, root: R) : super(name, root)
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

        override fun filterMany(apply: Consumer<QUserDB>): R {
            val filter = _newExpressionList()
            apply.accept(QUserDB(filter).setProfileLocation(profileLocation) as QUserDB)
            return _filterMany(filter)
        }

        override fun filterMany(filter: ExpressionList<UserDB>): R {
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

        companion object {
            private lateinit var profileLocation: ProfileLocation

            init {
                initProfileLocations()
            }

            private fun initProfileLocations() {
                profileLocation = ProfileLocation.create()
            }
        }
    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocOne<R> : Assoc<R> {

        constructor(name: String, root: R) : super(name, root)
        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
    }
}
