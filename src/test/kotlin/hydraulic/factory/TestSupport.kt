package hydraulic.factory

import com.sun.net.httpserver.HttpServer
import hydraulic.diskcache.DiskCache
import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.builds.Build
import hydraulic.factory.example.ExampleApp
import hydraulic.factory.tasks.BuildTask
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.file.Path

/** Runs [ExampleApp] as its main does, and returns its exit code and what it printed. */
fun runExample(vararg args: String): Pair<Int, String> {
    val printed = ByteArrayOutputStream()
    val (out, err) = System.out to System.err
    // Both streams feed one buffer, so output and errors stay interleaved in the order they were
    // printed.
    PrintStream(printed, true).let { System.setOut(it); System.setErr(it) }
    try {
        return ExampleApp.run(*args) to printed.toString()
    } finally {
        // Restored even when run throws, so later tests print normally.
        System.setOut(out)
        System.setErr(err)
    }
}

/** Serves [files] by name on 127.0.0.1 until closed; other paths get a 404. */
class FileServer(vararg files: Pair<String, ByteArray>) : AutoCloseable {
    /**
     * Port 0 lets the OS pick a free port; url reads the chosen one back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files.toMap()[exchange.requestURI.path.removePrefix("/")]
            // A length of -1 tells HttpServer that the 404 has no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        start()
    }

    fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    override fun close() = server.stop(0)
}

/** A build over a disk cache in [cacheDirectory], whose tasks are found by name in [tasks]. */
class TestBuild(override val originDirectory: Path, cacheDirectory: Path = originDirectory.resolve("cache")) : Build, AutoCloseable {
    val tasks = mutableListOf<BuildTask>()
    /**
     * Lazy, so a build that never touches the cache never opens or holds its directory.
     */
    private val openedCache = lazy { LocalDiskCache(cacheDirectory, LocalDiskCache.Configuration()).open() }
    override val cache: DiskCache by openedCache
    override fun taskByNameOrNull(name: String) = tasks.find { it.cliName == name }
    override fun close() {
        // Reading cache when it was never opened would open it just to close it.
        if (openedCache.isInitialized()) cache.close()
    }
}
