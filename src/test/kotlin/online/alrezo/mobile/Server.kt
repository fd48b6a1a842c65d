package online.alrezo.mobile

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/** A small HTTP server on 127.0.0.1 that answers the tests' downloads. */
class Server : AutoCloseable {
  private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
  val url = "http://127.0.0.1:${http.address.port}"
  val hits = AtomicInteger()

  /** Answers [path] with [body]; a [chunkDelayMs] sends it 16 KiB at a time, that far apart. */
  fun serve(path: String, body: ByteArray = ByteArray(0), status: Int = 200, location: String? = null, chunkDelayMs: Long = 0) {
    http.createContext(path) { exchange ->
      hits.incrementAndGet()
      location?.let { exchange.responseHeaders.add("Location", it) }
      exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
      runCatching {
        exchange.responseBody.use { out ->
          for (start in body.indices step 16384) {
            out.write(body, start, minOf(16384, body.size - start))
            out.flush()
            if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
          }
        }
      }
      exchange.close()
    }
  }

  override fun close() = http.stop(0)
}
