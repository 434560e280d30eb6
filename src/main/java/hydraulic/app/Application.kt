package hydraulic.app

import java.nio.file.Path

/** A command line application. */
interface Application : AutoCloseable {
    /** Where the application keeps its disk cache. */
    val pathToCache: Path

    /** Called after the command line is parsed and before the command runs. */
    fun init() {}

    override fun close() {}
}
