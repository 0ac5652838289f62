package com.quaterel.core

import java.net.Socket

/** Opens a socket to host:port. */
fun interface SocketOpener {
    /**
     * Single abstract method, so a lambda like { h, p -> Socket(h, p) } can implement it.
     */
    fun open(host: String, port: Int): Socket
}
