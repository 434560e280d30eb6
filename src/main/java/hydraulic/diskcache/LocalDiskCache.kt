/*
 * Keeps a size-limited cache in a directory, one sub-directory per key named by a hash, and lets
 * one process use it at a time through a file lock. open() first claims the real root path in a
 * JVM-wide set, then takes the file lock, then trims, and returns an Opened handle. Its close()
 * releases the lock and the claim. Entries are built in a temporary directory and moved into place
 * atomically. Each Entry handed out touches its directory's modification time, and trim evicts the
 * entries with the oldest times first.
 */
package hydraulic.diskcache

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.createDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.setLastModifiedTime

import org.tinylog.kotlin.Logger

import picocli.CommandLine.Option

/**
 * A [DiskCache] kept in a directory at [path], one sub-directory per key, usable by one process at a time.
 */
class LocalDiskCache(private val path: Path, private val config: Configuration) {
    /**
     * Command line options for the cache.
     */
    class Configuration {
        @Option(
            names = ["--cache-size-gb"], paramLabel = "GB", defaultValue = "4",
            description = ["Maximum size of the disk cache, in gigabytes."]
        )
        /**
         * Read only through maxSize; for example, 0.5 gives 0.5 × 1073741824 = 536870912 bytes.
         */
        var maxSizeGB: Double = 4.0

        /** The maximum size of the cache in bytes. */
        val maxSize: Long get() = (maxSizeGB * 1024 * 1024 * 1024).toLong()
    }

    /**
     * Locks the cache, waiting a few seconds before throwing [TimeoutException], and trims it to the maximum size.
     */
    fun open(): DiskCache {
        // toRealPath gives one spelling per directory, so the JVM-wide set matches the same cache
        // when it is reached through different paths or links.
        val root = path.createDirectories().toRealPath()
        // One deadline covers both wait loops below, so the total wait is about five seconds, not
        // five per loop.
        val deadline = System.nanoTime() + LOCK_TIMEOUT.toNanos()
        fun waitOrTimeout() {
            if (System.nanoTime() > deadline) throw TimeoutException("Timed out waiting for the lock on $root")
            Thread.sleep(100)
        }
        // Each cache gets only one lock channel per JVM, as closing any channel to a file can release its locks.
        while (!openInThisJvm.add(root)) waitOrTimeout()
        try {
            // The lock file sits in the root; trim ignores it, since only directories not starting
            // with a dot count as entries.
            val channel = FileChannel.open(root.resolve(".lock"), CREATE, WRITE)
            try {
                // tryLock returns null while another process holds the lock, and an overlap within
                // this JVM is also treated as not yet locked.
                while (tryLock(channel) == null) waitOrTimeout()
                trim(root)
                return Opened(root, channel)
            } catch (e: Throwable) {
                // Closing the channel releases any lock it took, so a failing trim leaves the
                // cache unlocked.
                channel.close()
                throw e
            }
        } catch (e: Throwable) {
            // Drops this JVM's claim so a later open() of the same root does not wait until the
            // timeout.
            openInThisJvm.remove(root)
            throw e
        }
    }

    private fun tryLock(channel: FileChannel): FileLock? =
        try { channel.tryLock() } catch (e: OverlappingFileLockException) { null }

    /** Clears leftover temporary directories, checks the cache fits and deletes least recently used entries. */
    private fun trim(root: Path) {
        // While this lock is held, nothing else is writing in .tmp, so it is emptied by deleting
        // and recreating it.
        deleteTree(root.resolve(TMP))
        root.resolve(TMP).createDirectory()
        val entries = root.listDirectoryEntries()
            .filter { it.isDirectory(NOFOLLOW_LINKS) && !it.name.startsWith(".") }
            .map { Triple(it, it.getLastModifiedTime(), sizeOf(it)) }
            .sortedBy { it.second }
        var held = entries.sumOf { it.third }
        val usable = Files.getFileStore(root).usableSpace
        // The cache must be able to grow to its maximum: with a 4 GB limit, 1 GB cached and 2 GB
        // free there is only 3 GB, so opening fails.
        if (usable + held < config.maxSize) {
            throw DiskCache.CacheNoLongerFitsException(
                "The disk cache at $root is configured to use up to ${gb(config.maxSize)}, but only " +
                "${gb(usable + held)} are available there (${gb(usable)} free plus ${gb(held)} already cached). " +
                "Free up some disk space or lower --cache-size-gb."
            )
        }
        for ((dir, _, size) in entries) {
            // Deletes oldest entries until the total fits; for example, 5 GB held with a 4 GB
            // limit deletes entries until at most 4 GB remain.
            if (held <= config.maxSize) break
            Logger.info { "Evicting $dir from the disk cache" }
            deleteTree(dir)
            held -= size
        }
    }

    private class Opened(private val root: Path, private val channel: FileChannel) : DiskCache {
        private val keyLocks = ConcurrentHashMap<String, Any>()

        /**
         * Temporary directories live inside the cache root, so the atomic moves into place stay on
         * one file store.
         */
        private fun tempPath(): Path = root.resolve(TMP).resolve(UUID.randomUUID().toString())

        private fun <T> withKey(key: String, block: (Path) -> T): T {
            check(channel.isOpen) { "The disk cache has been closed." }
            val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            // The first 16 bytes of the key's SHA-256, as 32 hex characters, name the entry, so
            // any key string gives a fixed-length directory name.
            val name = HexFormat.of().formatHex(digest, 0, 16)
            // One monitor per name serializes work on the same entry within this handle while
            // other keys proceed in parallel; monitors are never removed from keyLocks.
            return synchronized(keyLocks.computeIfAbsent(name) { Any() }) { block(root.resolve(name)) }
        }

        override fun get(key: String, rerun: Boolean, builder: (Path) -> Unit): DiskCache.OpenedEntry = withKey(key) { dir ->
            if (rerun || !dir.exists()) {
                // The builder writes into a fresh directory, so a failing builder leaves any
                // existing entry untouched.
                val temp = tempPath().createDirectory()
                try {
                    builder(temp)
                    // On a rerun the old entry is first moved aside and then deleted, freeing its
                    // name for the new directory's atomic move.
                    if (dir.exists()) deleteTree(dir.moveTo(tempPath(), ATOMIC_MOVE))
                    temp.moveTo(dir, ATOMIC_MOVE)
                } finally {
                    // Removes what a failing builder left; after a successful move the temporary
                    // path no longer exists and deleteTree returns at once.
                    deleteTree(temp)
                }
            }
            Entry(dir)
        }

        override fun edit(key: String, rerun: Boolean, editor: (Path) -> Unit): DiskCache.OpenedEntry = withKey(key) { dir ->
            if (rerun) deleteTree(dir)
            editor(dir.createDirectories())
            Entry(dir)
        }

        /**
         * A second close returns early, so it cannot remove a claim on the root that a later
         * open() has made.
         */
        @Synchronized override fun close() {
            if (!channel.isOpen) return
            channel.close()   // Releases the lock.
            openInThisJvm.remove(root)
        }
    }

    /** Records the last use when handed out, as not every caller closes its entries, and again when closed. */
    private class Entry(override val directory: Path) : DiskCache.OpenedEntry {
        /**
         * Touching on creation records the use even if the caller never closes the entry.
         */
        init { close() }

        override fun close() {
            try {
                directory.setLastModifiedTime(FileTime.from(Instant.now()))
            } catch (e: NoSuchFileException) {
                // Evicted or replaced since: nothing to record.
            }
        }
    }

    private companion object {
        const val TMP = ".tmp"
        val LOCK_TIMEOUT: Duration = Duration.ofSeconds(5)
        /**
         * Shared by every LocalDiskCache in the JVM and keyed by real path, since a file lock does
         * not guard against other channels in the same JVM.
         */
        val openInThisJvm: MutableSet<Path> = ConcurrentHashMap.newKeySet()

        /**
         * For example, 1610612736 bytes formats as 1.5 GB.
         */
        fun gb(bytes: Long) = "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))

        /**
         * Counts regular files only, without following links, so a link does not add the size of
         * its target.
         */
        fun sizeOf(dir: Path): Long = Files.walk(dir).use { paths ->
            paths.filter { Files.isRegularFile(it, NOFOLLOW_LINKS) }.mapToLong { Files.size(it) }.sum()
        }

        /** Deletes [dir] if it exists, including read-only directories inside it. */
        @OptIn(ExperimentalPathApi::class)
        fun deleteTree(dir: Path) {
            if (!dir.exists(NOFOLLOW_LINKS)) return
            // Directories are made writable first, since a file inside a read-only directory
            // cannot be deleted.
            Files.walk(dir).use { paths -> paths.filter { it.isDirectory(NOFOLLOW_LINKS) }.forEach { it.toFile().setWritable(true) } }
            dir.deleteRecursively()
        }
    }
}
