package com.weldenor.common.dbmigration.command

/**
 * Sealed base, so a when over these commands can be checked for exhaustiveness.
 */
sealed class Command
