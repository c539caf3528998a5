/*
 * Classifies the running JVM's CPU architecture from the os.arch property into three values, each
 * with a short key.
 */
package com.weldenor.trading.lot.business.util

import java.util.Locale

enum class Arch(val key: String) {
    X64("x64"), ARM64("arm64"), OTHER("other");

    companion object {
        /**
         * The value is lowercased first, so "AMD64" also maps to X64, and any name not listed
         * becomes OTHER.
         */
        fun detect(): Arch = when (System.getProperty("os.arch").lowercase(Locale.getDefault())) {
            "amd64", "x86_64" -> X64
            "aarch64", "arm64" -> ARM64
            else -> OTHER
        }
    }
}
