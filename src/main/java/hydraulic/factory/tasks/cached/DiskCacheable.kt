package hydraulic.factory.tasks.cached

import java.nio.file.Path

/** Something whose output is kept in a disk cache entry. */
interface DiskCacheable<T> {
    /** Version of the cached output; a new version gives a new cache key. */
    val version: Int

    /** The text that identifies the output in the cache. */
    val cacheKey: String

    /** Loads the result from the cache entry. */
    fun loadFrom(cacheEntry: Path): T
}
