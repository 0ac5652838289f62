package com.quaterel.core

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/** Opens a TLS socket over a plain TCP connect, trying IPv4 addresses first. */
object TlsOpener : SocketOpener {
    override fun open(host: String, port: Int): Socket {
        var sock: Socket? = null
        var last: IOException? = null
        // The sort is stable, so resolver order is kept within each address family.
        for (addr in InetAddress.getAllByName(host).sortedBy { if (it is Inet4Address) 0 else 1 }) {
            val s = Socket()
            try {
                // Each address gets 8 s to connect; a failed socket is closed before the next try.
                s.connect(InetSocketAddress(addr, port), 8000)
                sock = s
                break
            } catch (e: IOException) {
                last = e
                try { s.close() } catch (ignored: Exception) {}
            }
        }
        // Rethrows the last connect error, so the caller sees why the final address failed.
        if (sock == null) throw last ?: IOException("No address for $host")
        // autoClose true closes the TCP socket together with the TLS socket.
        val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(sock, host, port, true) as SSLSocket
        // The handshake checks that the certificate was issued for the host.
        tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        // A read blocks 30 s at most before it times out.
        tls.soTimeout = 30_000
        return tls
    }
}
