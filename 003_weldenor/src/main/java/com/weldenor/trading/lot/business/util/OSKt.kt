@file:JvmName("OSKt")

package com.weldenor.trading.lot.business.util

/** Platform identifier such as `macos-arm64` or `linux-amd64`; x64 on Linux is reported as `amd64`. */
fun platformKey(): String {
    val os = OS.detect()
    val arch = Arch.detect()
    // Only Linux x64 swaps in amd64; other systems keep their enum key, giving e.g. windows-x64 or
    // other-other.
    val archKey =
        if (os == OS.LINUX && arch == Arch.X64) {
            "amd64"
        } else {
            arch.key
        }
    return "${os.key}-$archKey"
}
