package hydraulic.factory.tasks.std

import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.assertIsDirectory
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable
import java.nio.file.Path

/**
 * Copies the directory produced by the input (a Gettable, or a task whose result is a Path or a Gettable)
 * into the cache entry under the given file name.
 */
open class ArchiveTask<out T : BuildTask>(build: Build, val input: T, val fileName: String)
    : CachedBuildTask<Path>(build, 1) {

    init {
        require(input is Gettable || input is BuildTaskWithResult<*>)
    }

    override val cacheKey: String get() = "Archiving inputs to $fileName"

    override fun build(shell: Shell) {
        val inputPath = if (input is Gettable) {
            input.pathToGet
        } else if (input is BuildTaskWithResult<*>) {
            when (val inputResult = input.result) {
                is Path -> inputResult
                is Gettable -> inputResult.pathToGet
                else -> throw IllegalArgumentException("Cannot archive a task with result of type ${inputResult::class.qualifiedName}")
            }
        } else unreachable()
        shell.cp(inputPath.assertIsDirectory(), fileName)
    }

    override fun loadFrom(cacheEntry: Path) = cacheEntry.resolve(fileName)

}
