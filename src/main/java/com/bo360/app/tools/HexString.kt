/*
 * An odd trailing digit is dropped: "abc" gives the single byte 0xAB.
 */
package com.bo360.app.tools

object HexString {
    /**
     * Reads two hex digits, either case, into each byte.
     */
    fun hexToBuffer(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
