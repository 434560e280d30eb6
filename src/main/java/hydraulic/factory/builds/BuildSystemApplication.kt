/*
 * Adapts a fixed set of invokable build tasks into picocli subcommands that resolve a task by its
 * CLI name, wrap it in a configured BuildSystem and then either print its dependency tree or
 * execute it into an output directory. Three pieces of state are created lazily on first use: the
 * name-to-task maps, the disk cache and the Build. Touching `build` constructs StandardBuild, and
 * that opens the disk cache. `close` only closes the cache if it was actually opened. Failures
 * that the user can act on are rethrown as UserError, and the commands return exit code 0, 1 or 2.
 */
package hydraulic.factory.builds

import hydraulic.app.Application
import hydraulic.app.impl.TerminalAccess
import hydraulic.app.printables.printError
import hydraulic.app.printables.printInfo
import hydraulic.diskcache.DiskCache
import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.progress.PlainParallelTaskTracker
import hydraulic.progress.TerminalProgressTracker
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.ExecutedOnceAssertion

import java.nio.file.Path
import java.time.Duration
import java.util.ResourceBundle
import java.util.concurrent.TimeoutException

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/**
 * Convenience superclass implementation for other tools that want to just implement a bundle of build tasks via a
 * simple interface. The [BuildSystem] type will be methodically wired into startup and command line handling.
 */
@Command(name = "build-system")
abstract class BuildSystemApplication : Application {
    /**
     * Passed to every BuildSystem and used to render task descriptions in listings; null by
     * default.
     */
    protected open val translations: ResourceBundle? = null

    /**
     * Resolved against the working directory when -f is not given, because buildFilePathOrDefault
     * wraps it in Path.of.
     */
    protected open val defaultBuildFileName: String get() = "build.conf"

    @Option(names = ["-f", "--file"], description = ["The build configuration file."], paramLabel = "FILE")
    var buildFilePath: Path? = null

    @Option(
        names = ["--untrusted"],
        hidden = true,
        description = ["Set this if the build configuration file (-f) comes from an untrusted source. It will disable any features that might allow arbitrary code execution, like hashbang includes."]
    )
    var untrustedBuildFile: Boolean = false

    @Option(
        names = ["--parallelism"], paramLabel = "4", defaultValue = "4",
        description = ["How many tasks to run in parallel at once."]
    )
    /**
     * When picocli parses the command line, its defaultValue of 4 replaces -1; the value sizes
     * both the BuildSystem and the fancy progress tracker.
     */
    open var parallelism: Int = -1

    @Option(
        names = ["--assert-no-cache-misses"], hidden = true, description = ["An internal flag used to assert that " +
                "the cache was fully hit during a build i.e. there is no non-determinism."]
    )
    /**
     * Checked only by `make`, after a successful execution; the resulting IllegalStateException
     * goes through handleBuildSystemException, which rethrows it unchanged.
     */
    var assertNoCacheMisses: Boolean = false

    @Mixin
    var cacheOptions: LocalDiskCache.Configuration = LocalDiskCache.Configuration()

    private val guardForInitialization = ExecutedOnceAssertion()

    /**
     * If computing invokableTasks reads initializedBuild again on the same thread, the lazy
     * initializer runs a second time and reaches checkHappensOnce again with this loop message.
     */
    private val initializedBuild: InitializedBuild by lazy {
        guardForInitialization.checkHappensOnce("Build initialization loop: you are trying " +
                "to access information about the build graph whilst it's being initialized. " +
                "Try delaying this access until execution time.")
        InitializedBuild()
    }

    /**
     * Lets `close` skip the cache without forcing the lazy delegate to open it just to close it
     * again.
     */
    private var diskCacheWasInitialized: Boolean = false

    /**
     * Opens the cache on first access only; pathToCache comes from the inherited Application.
     */
    protected val diskCache: DiskCache by lazy {
        try {
            // Check the max size and fail with a comprehensible message.
            UserError.verify(cacheOptions.maxSize >= 1024L * 1024 * 1024,
                "Conveyor requires at least 1GB allocated to the cache to work.")
            LocalDiskCache(pathToCache, cacheOptions).open().also {
                Logger.info(DiskCacheOpenedMessage(this))
                // Set only after `open` succeeds, so a failed open is never closed later.
                diskCacheWasInitialized = true
            }
        } catch (e: TimeoutException) {
            // A timeout here is reported as another process holding the same cache.
            throw UserError("Another instance is running with the same disk cache. This is not presently supported. [${e.message}]")
        } catch (e: DiskCache.CacheNoLongerFitsException) {
            throw UserError(e)
        }
    }

    /**
     * Subclasses may substitute their own Build; the default one opens the disk cache when
     * constructed.
     */
    open val build: Build by lazy {
        StandardBuild()
    }

    /**
     * Holds the last exception caught by `make`, so tests can inspect it after the command has
     * returned 1.
     */
    @VisibleForTesting
    internal var getException: Exception? = null

    /**
     * Grouped by cliName, not by task name, to form the lookup maps.
     */
    protected abstract val invokableTasks: Set<BuildTask>

    protected val buildFilePathOrDefault: Path get() = buildFilePath ?: Path.of(defaultBuildFileName)

    override fun close() {
        // Reading diskCache unguarded would trigger its lazy initializer and open a cache that was
        // never used.
        if (diskCacheWasInitialized)
            diskCache.close()
        super.close()
    }

    /**
     * Returns null after printing the reason. A name that maps to several tasks is reported as
     * ambiguous; an unknown name also lists the invokable tasks.
     */
    private fun systemForTaskName(
        taskName: String,
        rerunTasks: List<String>
    ): BuildSystem? {
        val task: BuildTask? = initializedBuild.unambiguousNamesToTask[taskName]
        if (task == null) {
            if (initializedBuild.nameToTasks.containsKey(taskName)) {
                printError(
                    "Task $taskName is ambiguous. Try specifying e.g. -Kapp.machines=mac.amd64"
                )
            } else {
                printError("Task $taskName not recognized.")
                showInvokableTasks()
            }
            return null
        }
        return systemForTask(task, rerunTasks)
    }

    /**
     * Construction time is traced on both the success and failure paths. Rerun patterns,
     * parallelism and the progress tracker are assigned onto the finished system.
     */
    protected open fun systemForTask(
        task: BuildTask,
        rerunTasks: List<String>
    ): BuildSystem {
        // Trace how long constructing the build system takes, whether it succeeds or fails.
        val description = "Constructing build system"
        org.tinylog.Logger.trace(TraceMessage("$description [starting]"))
        val start = System.nanoTime()
        val system = try {
            BuildSystem(task, translations)
        } catch (e: Throwable) {
            // Logs the elapsed time even when construction throws, then rethrows the original
            // exception.
            org.tinylog.Logger.trace(TraceMessage("$description [finished, took ${Duration.ofNanos(System.nanoTime() - start).toMillis()} msec]"))
            throw e
        }
        org.tinylog.Logger.trace(TraceMessage("$description [finished, took ${Duration.ofNanos(System.nanoTime() - start).toMillis()} msec]"))

        system.rerunTasks = rerunTasks
        system.parallelism = parallelism
        // A fancy terminal gets a tracker sized by parallelism; otherwise plain line output is
        // used.
        system.progress = if (TerminalAccess.fancy) {
            TerminalProgressTracker(
                TerminalAccess.terminal,
                parallelism
            )
        } else {
            PlainParallelTaskTracker()
        }

        return system
    }

    /**
     * Runs several tasks at once by making them the dependencies of a single no-op root task.
     */
    protected fun systemForTasks(
        tasks: List<BuildTask>,
        rerunTasks: List<String>
    ): BuildSystem =
        systemForTask(AggregatingBuildTask(tasks), rerunTasks)

    /** Renders the dependency tree of the specified task to the console. */
    @Command(name = "task-dependencies", description = ["Renders the dependency tree of the specified task to the console."])
    fun taskDependencies(
        @Parameters(description = ["The task to show."], paramLabel = "TASK") taskName: String
    ): Int {
        // The parameter has no default, so this path is only reached with an explicitly blank
        // argument.
        if (taskName.isBlank()) {
            showInvokableTasks()
            return 0
        }

        // Exit code 2 means the name could not be resolved; the reason has already been printed.
        val system: BuildSystem = systemForTaskName(taskName, emptyList()) ?: return 2
        try {
            println(system.drawDependencyTree(TerminalAccess.fancy))
            return 0
        } catch (e: Throwable) {
            if (e is UserError) throw e
            // Unavailable tasks become user-facing errors; anything else propagates as is.
            if (e is TaskUnavailableException) throw UserError(e)
            throw e
        }
    }

    /** Set up the specified task and copy the outputs to the given output directory. */
    @Command(
        name = "make",
        description = ["Place the task's results in the output directory."],
        usageHelpAutoWidth = true
    )
    /**
     * Returns 0 on success, 1 when execution failed and the handler did not throw, and 2 for an
     * unresolved task name.
     */
    fun make(
        @Parameters(
            description = ["The task name to run and get. If no task is specified, a list of available tasks is shown."],
            paramLabel = "TASK", defaultValue = ""
        )
        taskName: String,

        @Option(
            names = ["-o", "--output-dir"], paramLabel = "DIR", defaultValue = "./output",
            description = [
                "The directory to place the results, relative to the directory where the build file is located.",
                "If not specified, `\${DEFAULT-VALUE}` is used."
            ]
        )
        outputDirectory: Path,

        @Mixin pullingOptions: PullingOptions,

        @Option(
            names = ["--rerun"],
            paramLabel = "local|all|<task-name-fragment>",
            description = ["Force tasks to rerun even if cached: 'all' means everything, 'local' means re-run everything except downloads, and anything else is substring matched against the name of the task case insensitively. --rerun on its own implies local."],
            fallbackValue = "local", arity = "0..1", split = ","
        ) rerunTasks: List<String>?
    ): Int {
        if (taskName.isBlank()) {
            showInvokableTasks()
            return 0
        }

        // A missing --rerun yields null and so no reruns. A bare --rerun yields ["local"] through
        // fallbackValue, and "--rerun a,b" is split into ["a", "b"].
        val system = systemForTaskName(taskName, rerunTasks ?: emptyList()) ?: return 2

        Logger.debug(ExecutingBuildMessage)

        try {
            // A relative output directory is resolved against the build file's directory, while an
            // absolute one is used unchanged by Path.resolve. Reading `build` here may be what
            // first opens the disk cache.
            system.executeAndGet(build.originDirectory.resolve(outputDirectory), pullingOptions.overwriteMode)

            if (assertNoCacheMisses && system.cacheMisses.isNotEmpty()) {
                throw IllegalStateException(
                    "Cache misses occurred:\n" +
                            bulletedList(system.cacheMisses) { CacheMissListItem(it) }
                )
            }
        } catch (path: BuildSystem.CouldNotProbeOutputPath) {
            // Caught before the generic Exception clause, so getException stays unset for this
            // case.
            throw UserError(path.message!! + " Try again with --overwrite=HARD_REPLACE to delete it.")
        } catch (e: Exception) {
            getException = e
            handleBuildSystemException(e)
            return 1
        }

        return 0
    }

    /**
     * Default mapping of execution failures; subclasses may extend it, but it must either throw or
     * return so that `make` returns 1.
     */
    protected open fun handleBuildSystemException(e: Exception) {
        if (e is TaskUnavailableException) throw UserError(e.message!!)
        if (e is BuildSystem.OutputPathWasChanged || e is BuildSystem.OutputPathExists) {
            throw UserError(e.message!! + "\n" + "Pass --overwrite to replace new files whilst leaving old files behind.")
        }
        throw e
    }

    protected fun showInvokableTasks() {
        // Tasks whose description is null are left out of the listing.
        val taskList = initializedBuild.unambiguousNamesToTask.toList()
            .sortedWith(ByTaskName())
            .mapNotNull { (taskName, task) -> task.description(translations)?.let { Pair(taskName, it) } }

        printInfo("Invokable tasks in ${buildFilePathOrDefault.fileName}:\n" + bulletedList(taskList) {
            NameAndValueListItem(it)
        })

        // Only names shared by more than one task are listed here, each described by the first
        // task in its group.
        val ambiguousTaskList = initializedBuild.nameToTasks
            .filterValues { it.size > 1 }
            .mapNotNull { (taskName, tasks) -> tasks.first().description(translations)?.let { taskName to it } }
            .sortedWith(ByTaskName())

        if (ambiguousTaskList.isNotEmpty()) {
            printInfo(
                "Ambiguous tasks in ${buildFilePathOrDefault.fileName} (try specifying -Kapp.machines):\n" +
                        bulletedList(
                            ambiguousTaskList
                        ) { NameAndValueListItem(it) })
        }
    }

    private inner class InitializedBuild {
        // As a convenience for command lines, we query for tasks via their cliName instead of taskName. For most tasks
        // there is a 1:1 mapping from the cliName to the task, but for ambiguous tasks there can be more.
        val nameToTasks: Map<String, List<BuildTask>> =
            invokableTasks.groupBy { t -> t.cliName }
        /**
         * For example, if two tasks both have cliName "app", nameToTasks["app"] holds both tasks
         * and "app" is absent from this map.
         */
        val unambiguousNamesToTask: Map<String, BuildTask> =
            nameToTasks.mapNotNull { (name, tasks) -> tasks.singleOrNull()?.let { name to it } }.toMap()
    }

    private inner class StandardBuild : Build {
        /**
         * Reading diskCache during construction means creating this Build opens the cache.
         */
        override val cache: DiskCache = diskCache

        /**
         * With -f configs/build.conf and working directory /work, this becomes /work/configs; "."
         * is used only when the normalized path has no parent.
         */
        override val originDirectory: Path =
            buildFilePathOrDefault.toAbsolutePath().normalize().parent ?: Path.of(".")

        override fun taskByNameOrNull(name: String): BuildTask? =
            initializedBuild.unambiguousNamesToTask[name]?.also {
                // The map is keyed by cliName, so this check holds for every entry the map can
                // contain.
                check(it.cliName == name)
            }
    }

    /**
     * A synthetic root whose only role is to depend on the given tasks; its build step does
     * nothing.
     */
    protected inner class AggregatingBuildTask(val tasks: List<BuildTask>) : BuildTask {
        override val dependencies: TaskDependencies =
            TaskDependencies(tasks)

        override fun build(shell: Shell) {
        }

        override val displayName: String = "Root task"
        override val cliName: String = "root"
    }

    class PullingOptions {
        @Option(
            names = ["--overwrite"],
            paramLabel = "SAFE_REPLACE|HARD_REPLACE|STOP", fallbackValue = "HARD_REPLACE",
            defaultValue = "SAFE_REPLACE", arity = "0..1",
            description = [
                "What to do if the output directory already exists.",
                "SAFE_REPLACE: Delete --output-dir and replace with build results only if the directory contents weren't changed.  [default]",
                "HARD_REPLACE: Copy build results over the top of the --output-dir.  [default if no parameter]",
                "STOP: Stop with an error if the --output-dir exists."
            ]
        )
        /**
         * Filled in by picocli: SAFE_REPLACE when --overwrite is absent and HARD_REPLACE when it
         * is given with no value.
         */
        lateinit var overwriteMode: BuildSystem.OverwriteMode
    }
}
