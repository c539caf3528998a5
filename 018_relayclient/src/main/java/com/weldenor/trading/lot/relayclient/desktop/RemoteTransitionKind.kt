/*
 * Names the two directions a remote transition notification can report.
 */
package com.weldenor.trading.lot.relayclient.desktop

enum class RemoteTransitionKind { ACTIVATED, DEACTIVATED }
