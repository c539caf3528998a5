/*
 * Phases passed to connect's progress callback, in the order reported.
 */
package com.weldenor.common.db

enum class DbConnectStep { LOCATING, UPGRADING, INITIALIZING }
