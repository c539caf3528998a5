/*
 * Classifies the host operating system from the os.name property into four values, each with a
 * short key.
 */
package com.weldenor.trading.lot.business.util

import java.util.Locale

enum class OS(val key: String) {
    WINDOWS("windows"), MAC("macos"), LINUX("linux"), OTHER("other");

    companion object {
        fun detect(): OS {
            val os = System.getProperty("os.name").lowercase(Locale.getDefault())
            return when {
                os.contains("win") -> WINDOWS
                os.contains("mac") -> MAC
                // The first matching substring decides, so these Unix checks only apply once "win"
                // and "mac" have failed.
                os.contains("nux") || os.contains("nix") || os.contains("aix") -> LINUX
                else -> OTHER
            }
        }
    }
}
