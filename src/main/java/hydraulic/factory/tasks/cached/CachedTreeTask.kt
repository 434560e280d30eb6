package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Build

import java.nio.file.Path

/**
 * A cached task whose result is the path of its cache entry.
 */
abstract class CachedTreeTask(
  /**
   * The build whose cache is used.
   */
  build: Build,

  /**
   * Version of this task's cached output.
   * Must be >= 1
   */
  version: Int
) : CachedBuildTask<Path>(build, version), SummarizablePathTask {
  override fun loadFrom(cacheEntry: Path): Path = cacheEntry
}
