package hydraulic.factory.builds

import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import java.nio.file.Path

const val CONFIG_ORIGIN_PATH_PREFIX_TOKEN = "ORIGIN/"

/**
 * Represents the declarative structure of a build.
 */
interface Build {

    /**
     * The disk cache for this build.
     */
    val cache: DiskCache

    /**
     * Returns a display title representing the entity that built the build "system".
     */
    val buildToolName: String get() = "Hydraulic Factory"

    /**
     * The path that [ORIGIN/](CONFIG_ORIGIN_PATH_PREFIX_TOKEN) refers to.
     */
    val originDirectory: Path

    /**
     * Fetches task with [name] or `null` if not found.
     */
    fun taskByNameOrNull(name: String): BuildTask?

    /**
     * Fetches task with [name] or throws [UnknownTaskException] if not found.
     */
    fun taskByName(name: String): BuildTask {
        return taskByNameOrNull(name) ?: throw UnknownTaskException(name)
    }

    /**
     * Returns a resolution result from a [path] which might be relative to the build [originDirectory] or another task denoted by [originTask].
     *
     * ### Resolution algorithm
     * If [path] starts with [CONFIG_ORIGIN_PATH_PREFIX_TOKEN], the path is resolved relative to the [originDirectory],
     * otherwise it is resolved relative to the directory named after the CLI name of the [originTask], or if there is none, to [originDirectory] as well.
     *
     * The possible return values are, by order of precedence:
     * * The resolved path alone, if it lies outside the build's origin directory.
     * * The origin directory, if the resolved path is that directory.
     * * The resolved path alone, if it lies inside the [originTask]'s own directory.
     * * The resolved path together with the task whose directory contains it and the portion of the path
     *   that is located within that task's directory.
     * * Otherwise the resolved path alone.
     */
    fun resolvePath(originTask: BuildTask?, path: String): ResolutionResult {
        // Normalizing collapses ".." components, so a path may resolve outside originDirectory.
        val realPath = originDirectory.resolve(
            if (path.startsWith(CONFIG_ORIGIN_PATH_PREFIX_TOKEN)) {
                "."
            } else {
                originTask?.cliName ?: "."
            }
        ).resolve(
            path.removePrefix(CONFIG_ORIGIN_PATH_PREFIX_TOKEN)
        ).normalize()

        // Path.startsWith compares whole name components, so a sibling such as "/a/bc" does not
        // count as lying under "/a/b".
        if (!realPath.startsWith(originDirectory))
            return ResolutionResult(realPath, null, null)

        val relative = originDirectory.relativize(realPath)
        if (relative.nameCount == 0)
            return ResolutionResult(originDirectory, null, null)

        check(!relative.isAbsolute)

        val relativeComponents = relative.toList()
        var lastTaskNameComponentIndex = -1
        // Grows the task name one path component at a time until it names a task.
        val taskDir: BuildTask? = run {
            val taskName = StringBuilder()
            relativeComponents.forEachIndexed { index, component ->
                if (taskName.isNotBlank())
                    taskName.append('/')
                taskName.append(component)
                // Task names are matched both with and without a trailing '/'.
                val task = taskByNameOrNull(taskName.toString())
                    ?: taskByNameOrNull("$taskName/")
                // The shortest leading run of components that names a task wins, so deeper tasks
                // under it are never chosen.
                if (task != null) {
                    lastTaskNameComponentIndex = index
                    return@run task
                }
            }
            null
        }

        // Tasks are matched by cliName, not by identity.
        if (originTask != null && taskDir?.cliName == originTask.cliName)
            return ResolutionResult(realPath, null, null)

        return ResolutionResult(
            realPath,
            taskDir,
            taskDir?.let {
                check(lastTaskNameComponentIndex != -1)
                // For example, with the relative path "lib/app/src/Main.kt" and a task "lib/app"
                // found at index 1, this gives "src/Main.kt". It gives "" when the path is the
                // task directory itself.
                relativeComponents.drop(lastTaskNameComponentIndex + 1).joinToString("/")
            }
        )
    }

    data class ResolutionResult(
        val result: Path,
        val task: BuildTask?,
        val pathInTask: String?
    )
}
