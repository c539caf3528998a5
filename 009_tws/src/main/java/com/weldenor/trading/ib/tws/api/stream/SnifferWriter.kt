/*
 * Logs sniffed bytes as hex lines in a file, one line per unbroken run of bytes in one direction.
 * Both public byte methods add to one shared buffer under the object lock. A change of direction,
 * or close, writes the pending run with its direction prefix.
 */
package com.weldenor.trading.ib.tws.api.stream

import java.io.File

class SnifferWriter(file: File) : AutoCloseable {
    private val writer = file.outputStream().writer().buffered()
    private val buffer = mutableListOf<Byte>()
    private var currentDirection: SnifferDirection? = null

    @Synchronized
    fun writeRawByte(b: Byte) {
        switchDirection(SnifferDirection.WRITE)
        buffer.add(b)
    }

    @Synchronized
    fun readRawByte(b: Byte) {
        switchDirection(SnifferDirection.READ)
        buffer.add(b)
    }

    // Writes out the bytes gathered so far whenever the traffic direction changes
    private fun switchDirection(newDirection: SnifferDirection) {
        if(currentDirection != null && currentDirection != newDirection) flush()
        currentDirection = newDirection
    }

    private fun flush() {
        val direction = currentDirection
        if(buffer.isNotEmpty() && direction != null) {
            writer.apply {
                write(direction.prefix + ": ")
                // Each byte becomes two uppercase hex digits, so bytes 10 and -1 give "0A FF".
                write(buffer.joinToString(" ") { String.format("%02X", it) })
                newLine()
                // Pushes every finished line to the file at once instead of holding it until
                // close.
                flush()
            }
            buffer.clear()
        }
    }

    @Synchronized
    override fun close() {
        flush()
        writer.close()
    }
}
