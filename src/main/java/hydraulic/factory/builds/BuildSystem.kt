/*
 * Plans and runs a build whose dependency graph is rooted at one task, then returns or copies out
 * the root task's result. The constructor turns the task graph into BuildNode trees, and
 * unavailability is pushed upward once before any query, drawing or run. execute picks the serial
 * or thread-pool scheduler; both repeatedly ask findReadyTasks for tasks whose dependencies have
 * results and store each result in tasksToResults. executeTask loads cached tasks by a text key
 * built in formatCacheKey and builds the rest into the output directory. An instance runs only
 * once, and the settings rerunTasks, progress and parallelism must be set before execute.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.IgnoreTaskProgressTracker
import hydraulic.progress.ParallelProgressConsumer
import hydraulic.progress.ProgressEmitter
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.concurrency.Threading
import org.barfuin.texttree.api.DefaultNode
import org.barfuin.texttree.api.TextTree
import org.barfuin.texttree.api.TreeOptions
import org.barfuin.texttree.api.style.TreeStyles
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import java.nio.file.Path
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedList
import java.util.ResourceBundle
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries

class BuildSystem(val taskToBuild: BuildTask, internal val translations: ResourceBundle? = null) {

    /**
     * Entries are matched against each cached task in executeTask: "all" matches every task,
     * "local" matches tasks that don't use the network, and any other entry matches tasks whose
     * cliName starts with its lowercased text.
     */
    var rerunTasks = emptyList<String>()

    private val taskGraph: TaskGraph.Node<BuildNode> = TaskGraph(taskToBuild).root.map(ToBuildNode)
    private var checkedForUnavailability: Boolean = false

    /**
     * Results keyed by task identity; a key is present, even with a null value, once the task has
     * run, and findReadyTasks relies on that presence test.
     */
    private val tasksToResults = IdentityHashMap<BuildTask, Any?>()
    private lateinit var overallBuildTracker: ProgressEmitter

    var progress: ParallelProgressConsumer = IgnoreTaskProgressTracker
    private var executed = false
    private lateinit var outputDirectory: Path
    /**
     * Synchronized because worker threads add to it concurrently in parallel mode; the
     * LinkedHashSet keeps the order in which misses happened.
     */
    private val _cacheMisses: MutableSet<CachedBuildTask<*>> = Collections.synchronizedSet(LinkedHashSet<CachedBuildTask<*>>())
    val cacheMisses: Set<CachedBuildTask<*>>
        get() {
            // Only meaningful after execute has run, since misses are recorded while tasks
            // execute.
            check(executed)
            return _cacheMisses
        }

    inline fun <reified T : BuildTask> queryTasksOfType(): GraphQueryResult = queryTasksOfType(T::class.java)

    fun queryTasksOfType(type: Class<out BuildTask>): GraphQueryResult {
        // Unavailability has to be propagated first so that each reported availability reflects
        // failed dependencies too.
        copyUnavailability()

        // Keyed by identity, so each task instance is reported once.
        val output = IdentityHashMap<BuildTask, GraphQueryResult.TaskResult>()
        taskGraph.forEach(CollectTasksOfType(type, output))
        return GraphQueryResult(output.values.toSet())
    }

    class GraphQueryResult(val results: Set<TaskResult>) {
        class TaskResult(val task: BuildTask, val availability: BuildTask.Unavailable?) {
            /**
             * Hashing and text delegate to the wrapped task.
             */
            override fun equals(other: Any?) = task == other
            override fun hashCode() = task.hashCode()
            override fun toString() = task.toString()
        }
    }

    /** Draw out the full task dependency tree as ANSI. */
    @Throws(TaskUnavailableException::class)
    fun drawDependencyTree(ansiColors: Boolean): String {
        // Propagation must happen before building the tree so unavailable nodes can be marked
        // while it is drawn.
        copyUnavailability()

        val (tree, uniqueTasks) = dependencyTreeToANSITree(ansiColors)

        val options = TreeOptions()
        options.style = TreeStyles.UNICODE_ROUNDED

        return TextTree.newInstance(options).render(tree) + System.lineSeparator() + uniqueTasks + " unique tasks."
    }

    /**
     * Returns the root render node, the number of distinct tasks and the number of nodes marked
     * unavailable. A task shared by several parents appears in the tree once per parent, so
     * distinct tasks are counted separately: with A depending on B and C, each depending on D, the
     * tree has five nodes but four unique tasks.
     */
    private fun dependencyTreeToANSITree(fancy: Boolean): Triple<DefaultNode, Int, Int> {
        val tree: TaskGraph.Node<BuildSystemDependencyTreeASCIITreeNode> =
            taskGraph.map { node, children ->
                BuildSystemDependencyTreeASCIITreeNode(this, fancy, node.content.task.displayName, node).also {
                    // Sorting children by text keeps the rendered tree stable regardless of graph
                    // iteration order.
                    it.children = children.sortedWith(TreeNodesByText())
                }
            }

        val numUnavailable = AtomicReference<Int?>(0)
        dependencyTreeToANSITreeIterate(tree, MarkUnavailableTreeNode(numUnavailable))

        // Keyed by equals rather than identity, unlike tasksToResults, so equal task instances
        // count as one.
        val seen = LinkedHashMap<BuildTask, Unit>()
        dependencyTreeToANSITreeIterate(tree, RecordTreeNodeTask(seen))
        return Triple(tree.content, seen.size, numUnavailable.get()!!)
    }

    fun execute(outputDirectory: Path = Path.of(".")): Any? {
        // A BuildSystem is single-use; a second call fails here.
        check(!executed)
        executed = true
        this.outputDirectory = outputDirectory

        // The progress consumer is closed when the build ends, whether it succeeds or throws.
        progress.use {
            try {
                copyUnavailability()
                val unavailability = taskGraph.content.unavailability
                if (unavailability != null)
                    // When the root is unavailable, directly or through a dependency, nothing runs
                    // at all.
                    throw TaskUnavailableException(taskGraph.content.task, unavailability.reason)

                val (_, uniqueTasks, numUnavailable) = dependencyTreeToANSITree(false)
                // The expected total excludes unavailable nodes because the schedulers never run
                // them; for 10 unique tasks with 2 unavailable, progress counts to 8.
                overallBuildTracker = ProgressEmitter(ProgressReport("Building", uniqueTasks - numUnavailable), progress)

                Logger.debug { "Dependency tree:\n${drawDependencyTree(false)}" }

                // One thread runs tasks inline; anything higher uses the worker pool.
                if (parallelism == 1)
                    serialScheduler()
                else
                    parallelScheduler()

                // Make sure the top level task was run by the scheduler.
                check(taskGraph.content.task in tasksToResults)

                return tasksToResults[taskGraph.content.task]

            } finally {
                // The tracker is only set once the checks above succeed, so an early failure must
                // not touch it.
                if (::overallBuildTracker.isInitialized)
                    Logger.debug { "Ran ${overallBuildTracker.lastReport.completed} tasks." }

                threadPool.shutdown()
            }
        }
    }

    enum class OverwriteMode { STOP, SAFE_REPLACE, HARD_REPLACE }
    class OutputPathExists(val out: Path) : RuntimeException("The output file/directory ${out.fileName} already exists and would be overwritten.")
    class OutputPathWasChanged(val out: Path) : RuntimeException("The output file/directory ${out.fileName} has been changed and would be overwritten.")
    class CouldNotProbeOutputPath(dir: Path, cause: Throwable) : RuntimeException("Could not probe $dir to determine if it's safe to replace, maybe it's on a network or virtual file system?", cause)

    /**
     * Runs the build and copies the result into *out*. If *out* already exists and isn't empty,
     * *overwriteMode* decides whether it may be replaced.
     */
    @Throws(OutputPathExists::class)
    fun executeAndGet(out: Path, overwriteMode: OverwriteMode = OverwriteMode.STOP, getTracker: Progress.Consumer? = null) {
        /**
         * The Shell is opened on the destination, so dir.dir() below is the output path itself.
         */
        Shell(out).use { dir ->
            val alreadyExists = dir.dir().exists() && dir.dir().listDirectoryEntries().isNotEmpty()
            val shouldDelete = if (alreadyExists) {
                when (overwriteMode) {
                    OverwriteMode.STOP -> throw OutputPathExists(dir.dir())

                    // Nothing is deleted; the new output is copied on top of whatever is already
                    // there.
                    OverwriteMode.HARD_REPLACE -> false

                    OverwriteMode.SAFE_REPLACE -> {
                        try {
                            // Replacement is only allowed when the directory still matches the
                            // mark left by a previous copy; any change since then blocks it.
                            if (dir.modifiedSinceMark(dir.dir(), "factory-output", false))
                                throw OutputPathWasChanged(dir.dir())
                        } catch (e: Shell.NoSuchMarkException) {
                            // No mark means the directory didn't come from an earlier run, so it
                            // is handled exactly like STOP.
                            throw OutputPathExists(dir.dir())
                        } catch (e: OutputPathWasChanged) {
                            // Rethrown as is so the generic handler below doesn't wrap it as a
                            // probing failure.
                            throw e
                        } catch (e: Exception) {
                            throw CouldNotProbeOutputPath(dir.dir(), e)
                        }
                        true
                    }
                }
            } else false

            // The build writes into the destination directory, which serves as outputDirectory for
            // non-cached tasks.
            val output = execute(dir.dir())
            // A text result is treated as the whole output: it is printed and nothing is copied.
            if (output is String) {
                println(output)
                return
            }

            // The root task's own pathToGet takes precedence over whatever the build returned; a
            // null result ends without copying.
            val result = when {
                taskToBuild is Gettable -> taskToBuild.pathToGet
                output is Gettable -> output.pathToGet
                output is Path -> output
                output == null -> return
                else -> error("Task ${taskToBuild.displayName} returned ${output.javaClass} but this should have been handled already.")
            }

            val tracker = getTracker ?: IgnoreProgress
            dir.trackProgressWith(tracker)

            dir.setLoggingLevel(Level.OFF)

            // Deleting only after a successful build leaves the old output intact if the build
            // throws.
            if (shouldDelete) {
                dir.rm(dir.dir())
            }
            dir.mkdir(dir.dir())
            dir.cp(result, dir.dir())

            val hashingMessage = "Hashing output tree for replacement safety"
            org.tinylog.Logger.trace(TraceMessage("$hashingMessage [starting]"))
            val start = System.nanoTime()
            try {
                try {
                    // The mark records the tree just copied, which is what a later SAFE_REPLACE
                    // run compares against.
                    dir.mark(dir.dir(), "factory-output", Shell.MarkType.METADATA)
                } catch (e: Exception) {
                    // A mark failure is only logged, so the copy still stands, but later
                    // SAFE_REPLACE runs will refuse to overwrite it.
                    Logger.error(e, "Could not mark output directory with an extended attribute; VM file system?")
                }
            } catch (e: Throwable) {
                // Logs the finish time even when marking throws something other than an Exception,
                // then rethrows.
                org.tinylog.Logger.trace(TraceMessage(
                    "$hashingMessage [finished, took ${Duration.ofNanos(System.nanoTime() - start).toMillis()} msec]"))
                throw e
            }
            org.tinylog.Logger.trace(TraceMessage(
                "$hashingMessage [finished, took ${Duration.ofNanos(System.nanoTime() - start).toMillis()} msec]"))
        }
    }


    /**
     * Returns each ready node at most once per call, tracked in seen, even when the task is
     * reachable through several parents. Tasks still running in the parallel scheduler have no
     * result yet, so they are returned again and the caller must filter them out.
     */
    private fun findReadyTasks(): List<TaskGraph.Node<BuildNode>> {
        val seen = HashSet<BuildTask>()
        val out = LinkedList<TaskGraph.Node<BuildNode>>()

        // Collects the available tasks that haven't run yet and whose available dependencies all have results.
        fun inner(system: BuildSystem, seen: HashSet<BuildTask>, out: LinkedList<TaskGraph.Node<BuildNode>>, node: TaskGraph.Node<BuildNode>) {
            var allDeps = true

            // An unavailable node's subtree is not searched, so dependencies reachable only
            // through it never run.
            if (node.content.unavailability == null) {
                for (child in node.dependencies) {
                    inner(system, seen, out, child)

                    // Unavailable children count as satisfied, so a task may run without them;
                    // formatCacheKey records their unavailability instead.
                    if(!system.tasksToResults.containsKey(child.content.task) && child.content.unavailability == null)
                        allDeps = false
                }
            }

            val notScheduled = (!system.tasksToResults.containsKey(node.content.task))
            if(node.content.unavailability == null && allDeps && notScheduled && !seen.contains(node.content.task)) {
                out.add(node)
                seen += node.content.task
            }
        }

        inner(this, seen, out, taskGraph)
        return out.toList()
    }

    /**
     * Copies the task availability status up the dependency tree, e.g. if a dependency
     * is unavailable then that unavailability counts for anything which _depends_ on the thing.
     */
    private fun copyUnavailability() {
        // Guards repeated calls from query, drawing and execution so propagation happens once per
        // instance.
        if (checkedForUnavailability)
            return
        taskGraph.forEach(CopyTaskUnavailability)
        checkedForUnavailability = true
    }

    private fun serialScheduler() {
        while (true) {
            val nextTasks = findReadyTasks()
            // An empty ready list means every reachable available task now has a result.
            if (nextTasks.isEmpty()) return

            Logger.debug(RunningTasksMessage(nextTasks))
            for (next in nextTasks) {
                val task = next.content.task
                check(next.content.unavailability == null)
                val key = if(task is CachedBuildTask<*>) formatCacheKey(task, next) else null
                // Runs tasks one after another on the calling thread using progress slot 0; a
                // result recorded here can make new tasks ready in the next round.
                tasksToResults[task] = executeTask(task, listOf(task), progress, 0, key)
            }
        }
    }

    var parallelism: Int = 1
        set(value) {
            // Zero or negative values are rejected; the pool size is read when threadPool is first
            // used, so later changes don't resize it.
            check(value >= 1)
            field = value
        }

    private val threadCounter = AtomicInteger(0)

    private val threadPool: ExecutorService by lazy {
        Executors.newFixedThreadPool(parallelism) {
            // Indexes start at 0 and increase per thread, so they match progress slots 0 until
            // parallelism for a pool that creates no replacement threads.
            WorkerThread(threadCounter.getAndIncrement(), it)
        }
    }

    /**
     * Shared across worker threads; records which cache keys have already been forced to rerun
     * during this build.
     */
    private val alreadyRerun = ConcurrentHashMap<String, Boolean>()

    private fun parallelScheduler() {
        // Schedule all ready tasks on the thread pool, then wait for any to complete, record its
        // result and look for newly ready tasks again.
        val scheduling = IdentityHashMap<BuildTask, CompletableFuture<Pair<BuildTask, Any?>>>()

        // Multiple tasks might have the same cache key; only one of them is scheduled at a time.
        val schedulingCacheKeys = LinkedList<Pair<String, BuildTask>>()
        try {
            while (true) {
                val nextTasks = findReadyTasks()
                if (nextTasks.isEmpty()) return

                // Tasks still running are returned by findReadyTasks again, so only unscheduled
                // ones are submitted.
                for (node in nextTasks.filter { !scheduling.containsKey(it.content.task) }) {
                    val task = node.content.task
                    val cacheKey = if (task is CachedBuildTask<*>) {
                        val key = formatCacheKey(task, node)
                        val pre = schedulingCacheKeys.find { it.first == key }
                        if (pre == null)
                            schedulingCacheKeys.add(key to task)
                        else
                            continue
                        key
                    } else null

                    scheduling[task] = CompletableFuture.supplyAsync({
                        // Pool threads are always WorkerThread instances, and their index selects
                        // the progress slot.
                        val index = (Thread.currentThread() as WorkerThread).index
                        check(index in 0 until parallelism)
                        (task to executeTask(task, listOf(task), progress, index, cacheKey))
                    }, threadPool)
                }

                // Blocks until any one submitted task finishes; a failing task makes get throw,
                // which leads to the shutdown path below.
                val (task, result) = CompletableFuture.anyOf(*scheduling.values.toTypedArray()).get() as Pair<BuildTask, Any?>
                tasksToResults[task] = result
                scheduling.remove(task)
                // Releases the finished task's cache key so a waiting task with the same key can
                // be scheduled.
                val keys = schedulingCacheKeys.iterator()
                while (keys.hasNext()) {
                    if (keys.next().second == task) {
                        keys.remove()
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Logger.debug(ShuttingDownWorkersMessage)
            // Interrupts running workers so a failure doesn't leave other tasks going in the
            // background.
            threadPool.shutdownNow()

            val seconds = 5L
            if (!threadPool.awaitTermination(seconds, TimeUnit.SECONDS)) {
                // Thread pool did not shut down in time
                val unfinishedTasks = scheduling.entries.filter { !it.value.isDone }
                val failureDetails = unfinishedTasks.bulletedList(transform = StillRunningTaskName)
                // Worker threads are found by the name prefix applied in
                // executeWithNamedThreadAndLogging while a task runs.
                val threads = Thread.getAllStackTraces().toList().filter { it.first.name.startsWith(buildWorkerThreadNamePrefix) }
                val threadStacks = threads.joinToLines(transform = ThreadStack)
                Logger.warn("Build tasks did not shut down cleanly within $seconds seconds.\n$failureDetails\n\n$threadStacks")
            }

            // The original failure is always rethrown after cleanup, whether or not the pool
            // stopped in time.
            throw e
        }
    }

    private val buildWorkerThreadNamePrefix = "Build worker: "
	
	private class WorkerThread(val index: Int, val runnable: Runnable) : Thread("Build task worker ${index + 1}") {
		override fun run() {
			runnable.run()
		}
	}
	
    /**
     * Renames the current thread after the task for the duration of the body, inside a logging
     * scope with the same name, and always restores the old name.
     */
    private inline fun <T> executeWithNamedThreadAndLogging(name: String, noinline body: () -> T): T {
		val thread = Thread.currentThread()
        val prefixedName = buildWorkerThreadNamePrefix + name
        val originalName = thread.name
        thread.name = prefixedName
		try {
			return Threading.runWithLoggingScope(name, body)
		} finally {
			thread.name = originalName
		}
	}

    /**
     * Runs one task on the current thread and returns its result, or null if the task has no
     * result type. Each finished task advances the overall tracker by one.
     */
    private fun executeTask(task: BuildTask, taskPath: List<BuildTask>, progress: ParallelProgressConsumer, index: Int,
                            cacheKey: String?): Any? = executeWithNamedThreadAndLogging(task.displayName) {
        val name = taskPathToString(taskPath)
        // The index chooses which parallel progress slot shows this task.
        val pt = progress.startTask(index, task.displayName)

        if (task is Progress.Trackable) {
            task.trackProgressWith(pt)
        }

        // Console I/O is suppressed while a task uses the console itself.
        if (task.usesConsole) {
            progress.suppressConsoleIO()
        }

        if (task is CachedBuildTask<*>) {
            // Both schedulers compute a key for every cached task, so a missing key means a caller
            // skipped that step.
            checkNotNull(cacheKey)
            // A cache key is forced to rerun at most once per execution.
            val isRerun = rerunTasks.any { rerun ->
                rerun == "all" || (rerun == "local" && !task.usesNetwork) || task.cliName.startsWith(rerun.lowercase())
            } && alreadyRerun.put(cacheKey, true) == null
            task.load(cacheKey, isRerun)
            if (task.missedCache) {
                _cacheMisses += task
            }
        } else {
            // Non-cached tasks build directly into the output directory, which is created if it
            // isn't there yet.
            Shell(outputDirectory).use { dir ->
                dir.mkdir(outputDirectory)
                dir.trackProgressWith(pt)

                Logger.info(BuildingMessage(name))
                task.build(dir)
            }
        }

        val result: Any? = if (task is BuildTaskWithResult<*>) {
            task.result
        } else null

        if (task.usesConsole) {
            progress.unsuppressConsoleIO()
        }

        // Only trackers that are closable need closing; others are simply dropped.
        if (pt is AutoCloseable)
            pt.close()

        overallBuildTracker.increment()

        Logger.debug(FinishedMessage(name))
        result
    }

    private fun taskPathToString(taskPath: List<BuildTask>): String = taskPath.joinToString(" ➤ ", transform = TaskDisplayName)

    /**
     * Unavailability is mutable because it is filled in by propagation after the graph is built.
     */
    class BuildNode(val task: BuildTask, var unavailability: BuildTask.Unavailable? = null)

    /**
     * Builds the cache key text of a task from its own cache key and summaries of its dependencies.
     */
    private fun formatCacheKey(task: CachedBuildTask<*>, node: TaskGraph.Node<BuildNode>): String {
        // Each dependency contributes a name and a summary, so a change in any dependency changes
        // the key. An unavailable dependency contributes its reason instead.
        val sourceDependencies = node.dependencies.map {
            val dtask = it.content.task
            if (dtask !is Summarizable) {
                error("Task ${dtask.javaClass.name} doesn't implement the Summarizable interface. You can't depend on this from a caching task as Factory can't tell when it has changed.")
            }

            val unavailable = it.content.unavailability
            if (unavailable != null) {
                dtask.cliName to "Task unavailable: ${unavailable.reason}"
            } else {
                dtask.cliName to task.internal_summarizeDependency(dtask)
            }
        }

        val formattedDependencies = if (sourceDependencies.isEmpty()) emptyList() else {
            // Multi-line summaries get their own subsection; single-line ones are grouped in one
            // list.
            val (multiline, singleline) = sourceDependencies.partition { it.second.contains('\n') }

            val small = singleline.joinToLines("* ", transform = NameAndValueListItem)
            val big = multiline.map { listOf("### ${it.first}", it.second) }

            listOf("## Dependencies", small).plus(big.flatten())
        }

        // Version 1 adds no suffix, so "# Build v2" for version 2 but "# Build" for version 1
        // after trim.
        val version = if (task.version > 1) "v" + task.version else ""
        // Empty parts such as a blank cacheKey or an empty single-line list are dropped before
        // joining.
        val out = listOf("# ${task.displayName} $version".trim(), task.cacheKey).plus(formattedDependencies).filter { it.isNotEmpty() }
        // Joining parts with blank lines can produce triple newlines when a part begins or ends
        // with a newline; these are collapsed to one blank line.
        return out.joinToString("\n\n").replace("\n\n\n", "\n\n")
    }

    private fun dependencyTreeToANSITreeIterate(node: TaskGraph.Node<BuildSystemDependencyTreeASCIITreeNode>, function: (BuildSystemDependencyTreeASCIITreeNode) -> Unit) {
        // Visits nodes breadth-first, removing from the front and appending children at the back;
        // a shared task is visited once per place it appears in the tree.
        val searching = LinkedList<BuildSystemDependencyTreeASCIITreeNode>().apply { add(node.content) }

        while (searching.isNotEmpty()) {
            val next = searching.pop()
            function(next)
            searching.addAll(next.children as List<BuildSystemDependencyTreeASCIITreeNode>)
        }
    }
}
