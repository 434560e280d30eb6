/*
 * Runs one build task of an application class in-process through its picocli command line, then
 * turns what the task produced into a directory and checks a text listing of that directory
 * against a golden text file. buildAndCheck chains buildAndCopyOut, which calls build and unpacks
 * zip, msix or deb outputs, with assertGoldenTree, which renders the tree and diffs it. Every
 * build on an instance shares the same data and cache directories under the per-application test
 * directory. Before executing, build stores the new application instance in that class's static
 * "app" field.
 */
package hydraulic.factory.utils.testing

import dev.hydraulic.types.machines.Machine

import hydraulic.factory.builds.Build
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.kotlin.utils.text.toUNIXLineEndings
import hydraulic.shell.Shell
import hydraulic.shell.Shell.TreeAnnotator
import hydraulic.utils.os.CurrentOperatingSystem

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.system.measureTimeMillis

import org.tinylog.kotlin.Logger

import picocli.CommandLine
import picocli.CommandLine.IExecutionExceptionHandler
import picocli.CommandLine.IExecutionStrategy
import picocli.CommandLine.RunLast

/**
 * Runs builds of [appUnderTest] inside a per-application test directory and compares the outputs to golden trees.
 */
class SmokeTestTools(private val appUnderTest: Class<out BuildSystemApplication>, testDirectory: Path? = null) {

    /**
     * A subdirectory named after the application class's simple name is always created and used,
     * e.g. base /tmp/t and class Foo give /tmp/t/Foo; the system property is only read when no
     * directory is passed.
     */
    private val testDirectory: Path = (testDirectory ?: Paths.get(getTestDirectoryProperty())).let {
        Files.createDirectories(it.resolve(appUnderTest.simpleName))
    }

    /**
     * Both directories are passed to every build and are created just before each run.
     */
    private val dataDirectory = this.testDirectory.resolve("data")
    private val cacheDirectory = this.testDirectory.resolve("cache")

    private fun getTestDirectoryProperty(): String =
        checkNotNull(System.getProperty("testDirectory")) { "No testDirectory system property set" }

    /**
     * Builds [task] and checks the produced file tree against the golden file.
     *
     * @param fileNameBase The conf file base name to look for.
     * @param output The build output directory.
     * @param task The task to run.
     */
    @JvmOverloads
    fun buildAndCheck(
        fileNameBase: String,
        output: Path,
        task: String,
        machine: Machine? = null,
        extraConfigKeys: Map<String, String> = emptyMap(),
        extraFlags: List<String> = emptyList(),
        goldenFile: String = "$fileNameBase.golden.txt",
        treeAnnotator: GoldenTreeAnnotate = GoldenTreeAnnotate.POSIX,
    ): Path {
        // The golden file goes through resource, so it may be a file path or a classpath resource;
        // the returned path is the unpacked directory or the built output itself.
        val out: Path = buildAndCopyOut(fileNameBase, output, task, machine, extraConfigKeys, extraFlags)
        assertGoldenTree(resource(goldenFile), out, fileNameBase, treeAnnotator)
        return out
    }

    private fun buildAndCopyOut(
        fileNameBase: String,
        tmp: Path,
        task: String,
        machine: Machine?,
        extraConfigKeys: Map<String, String>,
        extraFlags: List<String>,
    ): Path {
        // The result is typed Any? because what gets copied out depends on its runtime type.
        val (p: Any?, _, t: BuildTask) = build<Any?>(fileNameBase, task, tmp, machine, extraConfigKeys, extraFlags)

        // Checks run in order: a Path result that is a regular file, then a Gettable result, then
        // a Gettable task; a Path result that is a directory falls through to the Gettable checks.
        val path = (when {
            p is Path && p.isRegularFile() -> p
            p is Gettable -> p.pathToGet
            t is Gettable -> t.pathToGet
            else -> throw IllegalStateException("Attempt to build and copy out a task that doesn't return a path or gettable: $t")
        }).let { built: Path ->

            when {

                // Archives are extracted under tmp/unpacked, and the shell's current directory
                // from dir() becomes the result.
                built.fileName.toString().run { endsWith(".zip") || endsWith(".msix") } -> Shell(tmp).use { shell ->
                    with(shell) {
                        cd("unpacked")
                        // On Windows the shell's own unzip is used; elsewhere the external unzip
                        // command runs with its output sent to the debug log.
                        if (CurrentOperatingSystem.isRunningOnWindows()) {
                            unzip(built, ".")
                        } else {
                            invoke<Unit>("unzip $built >log:debug")
                        }
                        dir()
                    }
                }

                // A deb is unpacked by running UnpackDeb in unpacked/<name without .deb>, e.g.
                // app.deb goes into unpacked/app.
                built.fileName.toString().endsWith(".deb") -> Shell(tmp).use { shell ->
                    with(shell) {
                        cd("unpacked")
                        val d = cd(
                            built.fileName.toString().removeSuffix(".deb"),
                            block = UnpackDeb(shell, built)
                        )
                        // The directory returned by cd is set to rwxr-xr-x before the shell's
                        // current directory is returned.
                        chmod(d, "", "rwxr-xr-x", false)
                        dir()
                    }
                }

                else -> built
            }
        }

        return path
    }

    /**
     * Runs [task] from the `[fileNameBase].conf` config and returns its result, build and task.
     */
    fun <T> build(
        fileNameBase: String,
        task: String,
        outputDir: Path,
        machine: Machine?,
        extraConfigKeys: Map<String, String> = emptyMap(),
        extraFlags: List<String> = emptyList(),
    ): BuildResult<T> {
        // Holds a failure from the picocli handler or from app.getException; it is rethrown only
        // after the end message is logged.
        var exception: Throwable? = null
        val app: BuildSystemApplication
        Logger.info(BuildStartMessage(task, fileNameBase, machine))
        val millis = measureTimeMillis {
            // Needs a public no-argument constructor; each call builds a fresh instance.
            app = appUnderTest.getConstructor().newInstance()

            // Global options come before the make subcommand and the task name is last, e.g.
            // machine M and key a=b give "-Kapp.machines=M --data-dir D --cache-dir C -Ka=b -f
            // /abs/x.conf make --rerun=local --output-dir O task".
            val args = mutableListOf<String>()
                .apply {
                    machine?.let { add("-Kapp.machines=$it") }
                    add("--data-dir")
                    add(dataDirectory.toString())
                    add("--cache-dir")
                    add(cacheDirectory.toString())
                    addAll(extraConfigKeys.map { "-K${it.key}=${it.value}" })
                    add("-f")
                    add(resource("$fileNameBase.conf").absolutePathString())
                    addAll(extraFlags)
                    add("make")
                    add("--rerun=local")
                    add("--output-dir")
                    add(outputDir.toString())
                    add(task)
                }
            Files.createDirectories(cacheDirectory)
            Files.createDirectories(dataDirectory)
            // Publish the instance through the application's static "app" field.
            app.javaClass.getField("app").set(null, app)
            // use closes the application once execute returns or throws.
            val ret: Int = app.use {
                CommandLine(app)
                    .setExecutionStrategy(IExecutionStrategy {
                        // init runs after picocli has parsed the arguments and before RunLast
                        // executes the last parsed command, here make.
                        app.init()
                        RunLast().execute(it)
                    })
                    .setExecutionExceptionHandler(IExecutionExceptionHandler { e, _, _ ->
                        exception = e
                        // Returning 1 makes the exit code nonzero whenever an exception is
                        // recorded, which the check below relies on.
                        1
                    })
                    .execute(*args.toTypedArray())
            }

            exception?.let {
                check(ret != 0)
            } ?: run {
                // A nonzero exit without a handled exception takes the application's own
                // exception; if that is null too, the failure is reported as a usage error.
                exception = if (ret != 0) app.getException else null
                if (exception == null) check(ret == 0) { "Usage error: check stderr." }
            }
        }
        Logger.info(BuildEndMessage(task, fileNameBase, millis))
        exception?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return app.build.taskByName(task).run {
            BuildResult(
                (this as? BuildTaskWithResult<*>)?.result as T?,
                app.build,
                this
            )
        }
    }

    private fun assertGoldenTree(treeOutput: Path, base: Path, name: String, annotations: GoldenTreeAnnotate) {
        // Common indentation is removed, the text is trimmed and backslashes become forward
        // slashes, so golden files with either separator compare the same.
        val goldenTextTree = treeOutput.readText()
            .trimIndent().trim().replace('\\', '/')

        check(base.isDirectory())
        // An empty output directory fails here instead of being compared with the golden text.
        if (base.listDirectoryEntries().isEmpty()) throw Exception("No files were generated to compare to golden tree.")
        Shell(Path.of(".")).use { shell ->
            shell.chmod(base, "", "rwxr-xr-x", false)
            // Only POSIX is wrapped, so symlink targets are rendered by CustomPosixTreeAnnotator.
            val annotator = when (annotations) {
                GoldenTreeAnnotate.NONE -> shell.annotateWithNothing()
                GoldenTreeAnnotate.POSIX -> CustomPosixTreeAnnotator(shell.annotateWithPosix())
                GoldenTreeAnnotate.FINGERPRINT -> shell.annotateWithFingerprints()
                GoldenTreeAnnotate.METADATA -> shell.annotateWithMetadata()
            }
            // Line endings are made UNIX and the text trimmed to match the golden side's trimming.
            val actualTextTree = shell
                .tree(path = base, annotator = annotator)
                .toUNIXLineEndings()
                .trim()
            // On a mismatch the actual listing is written to <name>.actual.txt relative to the
            // working directory, and its diff against the golden file goes into the
            // AssertionError.
            actualTextTree.takeIf { goldenTextTree != actualTextTree }?.let { syncOut ->
                shell.write("$name.actual.txt", syncOut).let { actual ->
                    val diff = shell.diff(treeOutput, actual)
                    throw AssertionError(
                        """
                            |Actual tree did not match golden tree.
                            |
                            |$diff
                            """.trimMargin()
                    )
                }
            }
            // Reached only when both listings are equal.
            Logger.info(GoldenTreeMatchedMessage)
        }
    }

    /**
     * Resolves [res] as a file path if it exists, otherwise as a classpath resource.
     */
    fun resource(res: String): Path =
        (Paths.get(res).takeIf { it.exists() } ?: run {
            // The leading slash makes the lookup start at the classpath root instead of this
            // class's package.
            Paths.get(javaClass.getResource(if (res.startsWith('/')) res else "/$res")?.toURI()
                ?: throw IllegalStateException("Resource not found: $res"))
        })

    enum class GoldenTreeAnnotate {
        NONE, POSIX, FINGERPRINT, METADATA
    }

    // Shows symlink targets with a leading `c:` drive removed and forward slashes; everything else goes to the delegate.
    private class CustomPosixTreeAnnotator(private val delegate: TreeAnnotator) : TreeAnnotator {
        override fun annotate(path: Path): String? {

            return if (path.isSymbolicLink()) {
                path.readSymbolicLink().toString()
                    .let {
                        // The drive check ignores case, e.g. "C:\x\y" becomes "\x\y" and then
                        // "/x/y".
                        if (it.lowercase().startsWith("c:\\")) it.drop(2) else it
                    }
                    .replace('\\', '/')
            } else {
                delegate.annotate(path)
            }
        }
    }

    /**
     * obj is null when the task has no result or its result is null.
     */
    data class BuildResult<T>(val obj: T?, val build: Build, val task: BuildTask)
}
