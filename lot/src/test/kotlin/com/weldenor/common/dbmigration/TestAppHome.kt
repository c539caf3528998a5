package com.weldenor.common.dbmigration

import org.junit.jupiter.api.extension.BeforeAllCallback
import org.junit.jupiter.api.extension.ExtensionContext

/**
 * Installs the tests' temporary app home ([TestDatabases]) before any test class runs, so that no screen or
 * setting read first freezes the program's launch parameters on the user's own home (registered in
 * META-INF/services, switched on in junit-platform.properties).
 */
class TestAppHome : BeforeAllCallback {
    override fun beforeAll(context: ExtensionContext) {
        // Reading appHome forces TestDatabases to initialise, which runs its init block.
        TestDatabases.appHome
    }
}
