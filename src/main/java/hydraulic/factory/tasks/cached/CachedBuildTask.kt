package hydraulic.factory.tasks.cached

import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress

import java.nio.file.Path
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference

import org.tinylog.kotlin.Logger

/**
 * A task whose output is built into a disk cache entry and loaded from there.
 */
abstract class CachedBuildTask<T : Any>(
  /**
   * The build whose cache is used.
   */
  build: Build,

  /**
   * Version of this task's cached output.
   * Must be >= 1
   */
  override val version: Int
) : BuildTaskWithResult<T>, Summarizable, Progress.Trackable, Gettable, DiskCacheable<T> {
  private val cache = build.cache
  private lateinit var _pathToGet: Path
  private var shellWorkingDir: Path? = null
  private val shells = LinkedList<Shell>()
  var progressTracker: Progress.Consumer = IgnoreProgress
    private set

  private lateinit var actualCacheMode: CacheMode

  private val openedSubEntries = LinkedList<DiskCache.OpenedEntry>()

  /**
   * Summarizes a dependency of this task. Subclasses may override this.
   */
  protected open fun summarizeDependency(dependency: Summarizable): String = dependency.summarize()

  internal fun internal_summarizeDependency(dependency: Summarizable): String = summarizeDependency(dependency)

  override fun trackProgressWith(consumer: Progress.Consumer): Progress.Trackable {
    progressTracker = consumer
    return this
  }

  /**
   * Get a new shell to work in. Shells will track the build's progress consumer.
   */
  protected fun shell(): Shell {
    return Shell(shellWorkingDir ?: error("A shell can only be obtained inside the generateTo method."))
      .apply { trackProgressWith(progressTracker) }
      .also { shells.add(it) }
  }

  override val pathToGet: Path
    get() = _pathToGet

  /**
   * Initial progress report for this task.
   */
  protected open val progressReportBase: Progress?
      get() = ProgressReport(displayName)

  /**
   * The cache mode used when the task isn't forced to rerun. Defaults to immutable.
   */
  protected open val desiredCacheMode: CacheMode
    get() = CacheMode.IMMUTABLE

  enum class CacheMode {
    /** The entry is read from the cache, built only if missing. */
    IMMUTABLE,

    /** The entry is fetched with a forced rerun. */
    RERUN,

    /** The entry is opened for editing. */
    MUTABLE,
  }

  protected fun get(cacheKey: String, block: (Path) -> Unit): Path {
    with(cache.get(cacheKey, actualCacheMode == CacheMode.RERUN) { block(it) }) {
      openedSubEntries += this
      return directory
    }
  }

  protected fun edit(cacheKey: String, block: (Path) -> Unit): Path {
    with(cache.edit(cacheKey, actualCacheMode == CacheMode.RERUN) { block(it) }) {
      openedSubEntries += this
      return directory
    }
  }

  private var summaryHash: String? = null

  @Synchronized override fun summarize(): String = summaryHash ?: error("${javaClass.name}.summarize() called before the task was built.")

  var missedCache = false
    get() {
      check(hasRun)
      return field
    }
    private set

  private var hasRun = false

  override val result: T
    get() = _result ?: error("${this.javaClass.simpleName} is being accessed before it's been built.")

  private val loadedBy = AtomicReference<Thread?>(null)
  private var _result: T? = null

  internal fun load(cacheKey: String, rerun: Boolean) {
    check(version >= 1)
    try {
      check(!hasRun)
      threadSafetyCheck()
      actualCacheMode = desiredCacheMode.let { if (rerun) CacheMode.RERUN else it }
      Logger.info(cacheKey)
      // The shell used for building is only created on a cache miss.
      val directory = { f: Path ->
        missedCache = true
        shellWorkingDir = f
        build(shell())
      }.let {
        when (actualCacheMode) {
          CacheMode.MUTABLE -> cache.edit(cacheKey, false, it)
          CacheMode.IMMUTABLE -> cache.get(cacheKey, false, it)
          CacheMode.RERUN -> cache.get(cacheKey, true, it)
        }
      }.directory
      shellWorkingDir = directory
      _result = loadFrom(directory)
      _pathToGet = directory
      with(shell()) {
        this@CachedBuildTask.summaryHash = xattr(directory, "summary") ?: hash(directory, "fingerprint").also { xattr(directory, "summary", it) }
      }
      shellWorkingDir = null
      hasRun = true
    } finally {
      shells.forEach(Shell::close)
      openedSubEntries.forEach(DiskCache.OpenedEntry::close)
      loadedBy.set(null)
    }
  }

  private fun threadSafetyCheck() {
    val prev = loadedBy.getAndSet(Thread.currentThread())
    if (prev != null) {
      error("Task loaded by more than one thread: current=${Thread.currentThread()}, prev=${prev}")
    }
  }
}
