package com.weldenor.trading.common

import com.github.luben.zstd.ZstdOutputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/** The Zstandard-compressed sibling of this file: the same name with ".zst" appended. */
fun Path.zst(): Path = resolveSibling("$fileName.zst")

/** Opens the file for writing at its end, creating it if it does not exist. */
fun Path.append(): OutputStream =
    Files.newOutputStream(this, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE)

/** Compresses everything written with Zstandard at the given [level]. */
fun OutputStream.zst(level: Int): OutputStream = ZstdOutputStream(this, level)
