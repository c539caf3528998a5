/*
 * String error codes in which each value equals its constant's own name, so the constant and the
 * literal text compare equal.
 */
package com.weldenor.trading.lot.relay.command

/** 错误码常量 */
object CommandErrorCode {
    const val SCOPE_DENIED = "SCOPE_DENIED"
    const val POLICY_DENIED = "POLICY_DENIED"
    const val CONFIRM_REJECTED = "CONFIRM_REJECTED"
    const val CONFIRM_TIMEOUT = "CONFIRM_TIMEOUT"
    const val NOT_READY = "NOT_READY"
    const val BAD_ARGS = "BAD_ARGS"
    const val INTERNAL = "INTERNAL"
    const val UNKNOWN_CMD = "UNKNOWN_CMD"
}
