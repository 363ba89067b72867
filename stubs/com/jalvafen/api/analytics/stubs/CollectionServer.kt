// Stand-in for the collection server that PostData posts to, which cannot be had here:
// an HTTP server on 127.0.0.1 that keeps the JSON payloads in the order received,
// prints each and answers 200.
package com.jalvafen.api.analytics.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class CollectionServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val payloads = mutableListOf<String>()

    /** The URL to set as AnalyticsConstants.environment. */
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val json = exchange.requestBody.readBytes().decodeToString()
            println("Collection server received: $json")
            synchronized(payloads) {
                payloads += json
                (payloads as Object).notifyAll()
            }
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    /** Waits up to ten seconds until [count] payloads have come, and gives all that came. */
    fun awaitPayloads(count: Int): List<String> = synchronized(payloads) {
        val end = System.currentTimeMillis() + 10_000
        while (payloads.size < count && System.currentTimeMillis() < end) {
            (payloads as Object).wait(100)
        }
        payloads.toList()
    }

    override fun close() = server.stop(0)
}
