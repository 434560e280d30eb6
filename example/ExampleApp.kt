/*
 * Turns a properties build file into two tasks: one downloads the file it names, and one archives
 * that download. Picocli first fills dataDirectory, cacheDirectory and configOverrides from the
 * options. Then run() calls init() inside the execution strategy before the last command runs. The
 * build file and the task set are lazy, so they see the parsed options as long as they are first
 * read after parsing. When the command fails, the cause chain is searched for a UserError, which
 * is printed as one line with exit code 1.
 */
package hydraulic.factory.example

import hydraulic.app.printables.printError
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.std.ArchiveTask
import hydraulic.factory.tasks.std.DownloadTask
import hydraulic.utils.error.UserError
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.RunLast
import java.net.URI
import java.nio.file.Path
import java.util.Properties
import java.util.ResourceBundle
import kotlin.io.path.reader
import kotlin.system.exitProcess

/**
 * An example tool on [BuildSystemApplication]: it downloads the file that its build file names and archives it.
 */
@Command(name = "factory-example")
class ExampleApp : BuildSystemApplication() {
    @Option(names = ["--data-dir"], paramLabel = "DIR", description = ["Where the tool keeps its data."])
    var dataDirectory: Path = Path.of(System.getProperty("user.home"), ".factory-example")

    @Option(names = ["--cache-dir"], paramLabel = "DIR", description = ["The disk cache. Defaults to `cache` in the data directory."])
    var cacheDirectory: Path? = null

    @Option(names = ["-K"], paramLabel = "KEY=VALUE", description = ["Sets a key of the build file."])
    var configOverrides: Map<String, String> = emptyMap()

    /**
     * Without --cache-dir the cache sits at "<data dir>/cache", so changing --data-dir also moves
     * a defaulted cache.
     */
    override val pathToCache: Path get() = cacheDirectory ?: dataDirectory.resolve("cache")

    override val translations: ResourceBundle = ResourceBundle.getBundle("factory-example")

    private val config: Properties by lazy {
        Properties().apply {
            buildFilePathOrDefault.reader().use(::load)
            // Overrides are put after the file is loaded, so they replace the file's value for the
            // same key; for example, "-K archive.name=x.zip" wins over the file's archive.name.
            putAll(configOverrides)
        }
    }

    /**
     * A required key that is absent becomes a UserError naming the build file, instead of a null
     * reaching a task.
     */
    private fun key(name: String): String =
        config.getProperty(name) ?: throw UserError("$name is not set in ${buildFilePathOrDefault.fileName}.")

    override val invokableTasks: Set<BuildTask> by lazy {
        // The key is optional and comma separated: "a, ,b" gives the mirrors a and b, and an
        // absent key gives "", which splits to one blank part that is filtered out, leaving none.
        val mirrors = config.getProperty("download.mirrors", "").split(',').map(String::trim).filter(String::isNotEmpty)
        val download = DownloadTask(build, URI(key("download.url")), mirrors.map(::URI))
        setOf(download, ArchiveTask(build, download, key("archive.name")))
    }

    companion object {
        @JvmField
        var app: ExampleApp? = null

        /** Runs the command line as [main] does, and returns its exit code. */
        fun run(vararg args: String): Int {
            // The instance is stored in the static app field before parsing starts.
            val app = ExampleApp().also { this.app = it }
            return app.use {
                CommandLine(app)
                    .setExecutionStrategy { app.init(); RunLast().execute(it) }
                    .setExecutionExceptionHandler { e, _, _ ->
                        // A task's UserError reaches here wrapped when the tasks ran in parallel.
                        val userError = generateSequence<Throwable>(e) { it.cause }.filterIsInstance<UserError>().firstOrNull()
                        // A failure with no UserError anywhere in its cause chain is rethrown from
                        // the handler instead of printed.
                        printError(userError?.message ?: throw e)
                        1
                    }
                    .execute(*args)
            }
        }

        @JvmStatic
        fun main(args: Array<String>): Unit = exitProcess(run(*args))
    }
}
