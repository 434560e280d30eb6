package hydraulic.factory.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.Build
import hydraulic.shell.Shell

import java.nio.file.Path
import java.util.UUID

/**
 * A task whose result is a disk cache entry tied to a directory outside the cache.
 * The directory is identified by a key stored in an extended attribute on it.
 */
abstract class AttachedDirectoryBuildTask(
  protected open val build: Build,
  protected val attachedDirectory: Path
) : BuildTaskWithResult<Path> {
  init {
    require(attachedDirectory.isAbsolute)
  }

  override fun build(shell: Shell) {
    _result = build.cache.edit(keyForRoot(shell)) {
      shell.cd(it)
      editCacheEntry(shell)
    }.directory
  }

  abstract fun editCacheEntry(shell: Shell)

  override val result: Path
    get() = _result

  private lateinit var _result: Path

  private fun keyForRoot(shell: Shell): String {
    // The key uses a UUID stored on the root directory, so that a replaced
    // directory gets a new key. If the attribute can't be read or written,
    // the path is used instead.
    val uuid = try {
      shell.xattr(attachedDirectory, "cache-key") ?: UUID.randomUUID().toString().also {
        shell.xattr(attachedDirectory, "cache-key", it)
      }
    } catch (e: Exception) {
      PrintUtils.warnOnce("Unable to read/set xattr on source root: ${e.message}")
      attachedDirectory.toString()
    }
    return "${shell::class.java.simpleName}:${uuid}"
  }
}
