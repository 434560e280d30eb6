package hydraulic.diskcache

import java.nio.file.Path

/**
 * A cache of directories on disk, each identified by a string key.
 */
interface DiskCache : AutoCloseable {
    /**
     * An entry handed out by the cache.
     */
    interface OpenedEntry : AutoCloseable {
        /** The directory holding the entry's contents. */
        val directory: Path

        /** Records the entry's last use. */
        override fun close()
    }

    /**
     * Thrown when the disk no longer has room for the cache to grow to its configured size.
     */
    class CacheNoLongerFitsException(message: String) : Exception(message)

    /**
     * Returns the entry for [key]. The [builder] is called on a fresh empty directory only when the entry is
     * missing or [rerun] is set, and the entry appears only once the builder succeeds.
     */
    fun get(key: String, rerun: Boolean = false, builder: (Path) -> Unit): OpenedEntry

    /**
     * Returns a lasting entry for [key] that [editor] updates in place on every call. The entry is created empty the
     * first time, and emptied first when [rerun] is set.
     */
    fun edit(key: String, rerun: Boolean = false, editor: (Path) -> Unit): OpenedEntry

    /** Releases the cache so another process may use it. */
    override fun close()
}
