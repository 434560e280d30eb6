package hydraulic.shell

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import hydraulic.progress.ProgressReport
import hydraulic.types.progress.Progress
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveException
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.barfuin.texttree.api.DefaultNode
import org.barfuin.texttree.api.TextTree
import org.barfuin.texttree.api.TreeOptions
import org.barfuin.texttree.api.style.AnnotationPosition
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.file.CopyOption
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption.COPY_ATTRIBUTES
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFileAttributes
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.createLinkPointingTo
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.fileAttributesView
import kotlin.io.path.fileSize
import kotlin.io.path.getPosixFilePermissions
import kotlin.io.path.inputStream
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.io.path.readAttributes
import kotlin.io.path.readLines
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText

/**
 * A working directory with file, process and download operations. Relative paths resolve against [dir].
 * The directory is not created until something needs it.
 */
class Shell(dir: Path) : AutoCloseable, Progress.Trackable {
    /**
     * Absolute and normalized once, so later resolves never depend on the process's own working
     * directory.
     */
    private var cwd: Path = dir.toAbsolutePath().normalize()
    private var progressConsumer: Progress.Consumer = Progress.Consumer {}
    private var logLevel: Level = Level.DEBUG

    /** The current directory. */
    fun dir(): Path = cwd

    /** Changes the current directory, creating it if missing. */
    fun cd(path: Path) {
        // The directory is created before it becomes current, so later relative operations have
        // somewhere to land.
        cwd = resolve(path).createDirectories()
        log("cd $cwd")
    }

    fun cd(path: String) = cd(Path.of(path))

    /** Runs [block] in [dir], then returns to the previous directory. */
    fun <T> cd(dir: String, block: () -> T): T {
        val previous = cwd
        cd(dir)
        try {
            return block()
        } finally {
            // The old directory is restored even if [block] throws; a directory [cd] created stays
            // on disk.
            cwd = previous
        }
    }

    operator fun Path.div(other: String): Path = this.resolve(other)

    fun mkdir(path: Path) {
        log("mkdir ${resolve(path)}")
        resolve(path).createDirectories()
    }

    /** Deletes [path] recursively without following links, even from read-only directories. Quiet if it's missing. */
    fun rm(path: Path) {
        val target = resolve(path)
        log("rm $target")
        fun delete(entry: Path) {
            // A link to a directory isn't a directory here, so the link itself is deleted and its
            // target is left alone.
            if (entry.isDirectory(NOFOLLOW_LINKS)) {
                // The owner gets rwx before listing, otherwise a read-only directory couldn't be
                // listed or emptied.
                entry.setPosixFilePermissions(entry.getPosixFilePermissions() + ownerAll)
                entry.listDirectoryEntries().forEach(::delete)
            }
            entry.deleteIfExists()
        }
        // A dangling link still counts as existing without following links, so it is removed too.
        if (target.exists(NOFOLLOW_LINKS)) delete(target)
    }

    /** The entries of the current directory that match [glob], sorted. */
    fun ls(glob: String): List<Path> = cwd.listDirectoryEntries(glob).sorted()

    fun write(name: String, text: String): Path = resolve(name).also {
        log("write $it")
        it.writeText(text)
    }

    /**
     * Copies a directory's contents into [to], merging with what is there, or copies a file into [to] if that's a
     * directory and to [to] itself otherwise. Links are copied as links, and permissions are kept.
     */
    fun cp(from: Path, to: Path) {
        val source = resolve(from)
        val target = resolve(to)
        log("cp $source $target")
        if (source.isDirectory())
            // The real path makes the walk start at the directory a link points to, not at the
            // link.
            copyTree(source.toRealPath(), target)
        else
            Files.copy(source, if (target.isDirectory()) target.resolve(source.name) else target, *copyOptions)
    }

    fun cp(from: Path, to: String) = cp(from, Path.of(to))

    private fun copyTree(source: Path, target: Path) {
        target.createDirectories()
        Files.walkFileTree(source, object : SimpleFileVisitor<Path>() {
            // Resolved as a string, so source and target may belong to different file systems.
            fun targetOf(path: Path): Path = target.resolve(source.relativize(path).toString())

            // Directories stay open to us while their contents go in; postVisitDirectory then sets the source's permissions.
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                val copy = targetOf(dir).createDirectories()
                // The target root's own permissions are left as they are; only copied
                // subdirectories get source permissions.
                if (dir != source) copy.setPosixFilePermissions(copy.getPosixFilePermissions() + ownerAll)
                return FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.copy(file, targetOf(file), *copyOptions)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                // Rethrowing stops the copy at the first directory that couldn't be read in full.
                if (exc != null) throw exc
                if (dir != source) targetOf(dir).setPosixFilePermissions(dir.getPosixFilePermissions())
                return FileVisitResult.CONTINUE
            }
        })
    }

    /**
     * Sets the POSIX permissions (like `rwxr-xr-x`) of all files and directories under [path], including itself.
     * An empty string leaves that kind unchanged.
     */
    fun chmod(path: Path, filePermissions: String, directoryPermissions: String, followSymlinks: Boolean) {
        val root = resolve(path)
        log("chmod files=$filePermissions directories=$directoryPermissions $root")
        // Parsing happens before the walk, so a malformed string throws before anything is
        // changed.
        val forFiles = filePermissions.ifEmpty { null }?.let(PosixFilePermissions::fromString)
        val forDirectories = directoryPermissions.ifEmpty { null }?.let(PosixFilePermissions::fromString)

        // Each directory is changed before it's listed, so that unreadable directories can be walked.
        fun visit(entry: Path) {
            when {
                // When links aren't followed, they are skipped, neither changed nor walked.
                !followSymlinks && entry.isSymbolicLink() -> {}
                entry.isDirectory() -> {
                    forDirectories?.let { entry.setPosixFilePermissions(it) }
                    entry.listDirectoryEntries().forEach(::visit)
                }
                else -> forFiles?.let { entry.setPosixFilePermissions(it) }
            }
        }
        visit(root)
    }

    fun chmod(path: String, filePermissions: String, directoryPermissions: String, followSymlinks: Boolean) =
        chmod(Path.of(path), filePermissions, directoryPermissions, followSymlinks)

    /** Reads a user-defined extended attribute, or returns null if it isn't set. */
    fun xattr(path: Path, name: String): String? {
        val view = xattrView(path)
        // A missing name gives null rather than an exception from the view.
        if (name !in view.list()) return null
        val buffer = ByteBuffer.allocate(view.size(name))
        view.read(name, buffer)
        // The buffer must be flipped after reading so that decoding starts at its first byte.
        return Charsets.UTF_8.decode(buffer.flip()).toString()
    }

    /** Writes a user-defined extended attribute. */
    fun xattr(path: Path, name: String, value: String) {
        log("xattr $name=$value ${resolve(path)}")
        xattrView(path).write(name, Charsets.UTF_8.encode(value))
    }

    private fun xattrView(path: Path) = resolve(path).fileAttributesView<UserDefinedFileAttributeView>()

    /** The SHA-256 of a file's contents, as lowercase hex. */
    fun sha256(file: Path): String {
        log("sha256 ${resolve(file)}")
        return sha256Of(resolve(file))
    }

    private fun sha256Of(file: Path): String {
        // The stream is read to its end only to feed the digest; the bytes themselves are thrown
        // away.
        val digest = MessageDigest.getInstance("SHA-256")
        DigestInputStream(file.inputStream(), digest).use { it.transferTo(OutputStream.nullOutputStream()) }
        return HexFormat.of().formatHex(digest.digest())
    }

    /**
     * Hashes a file, or the entries below a directory. [kind] is `fingerprint` (relative paths and contents)
     * or `metadata` (relative paths, sizes, modification times and permissions).
     */
    fun hash(path: Path, kind: String): String {
        log("hash $kind ${resolve(path)}")
        return hashTree(resolve(path), kind, followSymlinks = false)
    }

    // A directory's own attributes are left out, so that marking it with an xattr doesn't change its hash.
    private fun hashTree(root: Path, kind: String, followSymlinks: Boolean): String {
        val walkOptions = if (followSymlinks) arrayOf(FileVisitOption.FOLLOW_LINKS) else emptyArray()
        val linkOptions = if (followSymlinks) emptyArray() else arrayOf(NOFOLLOW_LINKS)
        // Sorted so that the hash doesn't depend on the order in which the file system lists
        // entries.
        val entries = Files.walk(root, *walkOptions).use { it.toList() }.sorted()
            .let { if (root.isDirectory(*linkOptions)) it - root else it }
        val digest = MessageDigest.getInstance("SHA-256")
        for (entry in entries) {
            val summary = when (kind) {
                "fingerprint" -> when {
                    // A link is hashed by its target text, so links that differ only in where they
                    // point give different hashes.
                    entry.isSymbolicLink() && !followSymlinks -> "link ${entry.readSymbolicLink()}"
                    entry.isDirectory() -> "directory"
                    else -> "file ${sha256Of(entry)}"
                }
                "metadata" -> entry.readAttributes<PosixFileAttributes>(*linkOptions).let {
                    "${it.size()} ${it.lastModifiedTime()} ${PosixFilePermissions.toString(it.permissions())}"
                }
                else -> throw IllegalArgumentException("Unknown hash kind: $kind")
            }
            digest.update("${root.relativize(entry).invariantSeparatorsPathString}\u0000$summary\n".toByteArray())
        }
        return HexFormat.of().formatHex(digest.digest())
    }

    enum class MarkType { METADATA }

    class NoSuchMarkException(path: Path, name: String) : Exception("$path has no mark named $name")

    /** Stores a hash of [path]'s tree in the extended attribute [name], for [modifiedSinceMark]. */
    fun mark(path: Path, name: String, type: MarkType) {
        /**
         * The kind name is the enum name lowercased, so METADATA hashes as "metadata".
         */
        xattr(path, name, hashTree(resolve(path), type.name.lowercase(), followSymlinks = false))
    }

    /** Whether the tree at [path] has changed since [mark]. Throws [NoSuchMarkException] if it was never marked. */
    fun modifiedSinceMark(path: Path, name: String, followSymlinks: Boolean): Boolean {
        val marked = xattr(path, name) ?: throw NoSuchMarkException(resolve(path), name)
        // Any change of size, modification time or permissions below the root, or an added or
        // removed entry, changes the hash.
        return marked != hashTree(resolve(path), "metadata", followSymlinks)
    }

    /** Gives the text shown beside an entry in a [tree], or null for none. */
    fun interface TreeAnnotator {
        fun annotate(path: Path): String?
    }

    fun annotateWithNothing() = TreeAnnotator { null }

    fun annotateWithPosix() = TreeAnnotator { permissionsOf(it) }

    /**
     * Only regular files get a fingerprint; directories and links show nothing.
     */
    fun annotateWithFingerprints() = TreeAnnotator { if (it.isRegularFile(NOFOLLOW_LINKS)) sha256Of(it) else null }

    fun annotateWithMetadata() = TreeAnnotator {
        if (it.isRegularFile(NOFOLLOW_LINKS)) "${it.fileSize()} bytes, ${permissionsOf(it)}" else permissionsOf(it)
    }

    private fun permissionsOf(path: Path) = PosixFilePermissions.toString(path.getPosixFilePermissions(NOFOLLOW_LINKS))

    /** Draws the tree at [path] with entries sorted by name, each with its annotation beside it. */
    fun tree(path: Path = cwd, annotator: TreeAnnotator = annotateWithNothing()): String {
        fun node(entry: Path): DefaultNode = DefaultNode(entry.name).apply {
            // The full path is the key, so entries with the same name in different directories
            // stay distinct.
            key = entry.toString()
            annotation = annotator.annotate(entry)
            if (entry.isDirectory(NOFOLLOW_LINKS))
                // Links aren't followed, so a link to a directory appears as a leaf.
                entry.listDirectoryEntries().sortedBy { it.name }.forEach { addChild(node(it)) }
        }
        val options = TreeOptions().apply { annotationPosition = AnnotationPosition.Inline }
        return TextTree.newInstance(options).render(node(resolve(path)))
    }

    /** A unified diff of two text files. */
    fun diff(a: Path, b: Path): String {
        val left = resolve(a).readLines()
        val right = resolve(b).readLines()
        val patch = DiffUtils.diff(left, right)
        // Three lines of context; the headers show the paths as given, not as resolved.
        return UnifiedDiffUtils.generateUnifiedDiff(a.toString(), b.toString(), left, patch, 3).joinToString("\n")
    }

    /**
     * Extracts a zip, ar or tar (plain or compressed) archive into [dest], keeping the entries' modes and links.
     */
    fun unzip(archive: Path, dest: String = ".") {
        // Zip, ar and tar are detected from the content, not the file name.
        val source = resolve(archive)
        val target = resolve(dest).createDirectories()
        log("unzip $source $target")
        val directoryModes = LinkedHashMap<Path, Int>()
        // An entry may not step out of the target, nor be written through a link that an earlier entry made.
        fun inside(path: Path, isDirectory: Boolean = false): Path {
            // Every directory between the target and the entry is checked, for a directory entry
            // the entry itself included.
            val steps = generateSequence(if (isDirectory) path else path.parent) { it.parent }.takeWhile { it.startsWith(target) && it != target }
            require(path.startsWith(target) && steps.none { it.isSymbolicLink() }) { "Archive entry $path leads outside $target" }
            return path
        }
        fun extract(name: String, isDirectory: Boolean, mode: Int, symlink: String?, hardLink: String?, data: InputStream) {
            val out = inside(target.resolve(name).normalize(), isDirectory)
            if (isDirectory) {
                out.createDirectories()
                // A mode of 0 means the archive gave none, so the directory keeps the default
                // permissions.
                if (mode != 0) directoryModes[out] = mode
                return
            }
            out.parent.createDirectories()
            // Removing an earlier entry at the same path means new content never goes through a
            // link it left behind.
            out.deleteIfExists()
            when {
                symlink != null -> out.createSymbolicLinkPointingTo(Path.of(symlink))
                // A hard link must point at a path inside the target that no link leads to.
                hardLink != null -> out.createLinkPointingTo(inside(target.resolve(hardLink).normalize()))
                else -> {
                    out.outputStream().use { data.copyTo(it) }
                    // File modes are set right away, while the parent directory is still writable.
                    if (mode != 0) out.setPosixFilePermissions(permissionsFromMode(mode))
                }
            }
        }

        BufferedInputStream(source.inputStream()).use { raw ->
            val format = try { ArchiveStreamFactory.detect(raw) } catch (e: ArchiveException) { null }
            // Detection needs mark and reset, which the BufferedInputStream gives.
            if (format == ArchiveStreamFactory.ZIP) {
                // Zip modes and links are only in the central directory, so read it as a file rather than a stream.
                ZipFile.builder().setPath(source).get().use { zip ->
                    for (entry in zip.entries) {
                        val link = if (entry.isUnixSymlink) zip.getUnixSymlink(entry) else null
                        zip.getInputStream(entry).use { extract(entry.name, entry.isDirectory, entry.unixMode, link, null, it) }
                    }
                }
            } else {
                // If no archive is found, the stream is taken to be compressed, e.g. tar.xz, and
                // unpacked as an archive inside it.
                val uncompressed = if (format != null) raw else BufferedInputStream(CompressorStreamFactory().createCompressorInputStream(raw))
                ArchiveStreamFactory().createArchiveInputStream<ArchiveInputStream<*>>(uncompressed).use { input ->
                    generateSequence { input.nextEntry as ArchiveEntry? }.forEach { entry ->
                        val tar = entry as? TarArchiveEntry
                        // Only tar and ar entries carry a mode; anything else gets 0 and keeps
                        // default permissions.
                        val mode = tar?.mode ?: (entry as? ArArchiveEntry)?.mode ?: 0
                        extract(entry.name, entry.isDirectory, mode, tar?.takeIf { it.isSymbolicLink }?.linkName,
                            tar?.takeIf { it.isLink }?.linkName, input)
                    }
                }
            }
        }
        // Deepest first, so that read-only directories don't stop their parents being changed.
        directoryModes.entries.reversed().forEach { (dir, mode) -> dir.setPosixFilePermissions(permissionsFromMode(mode)) }
    }

    /**
     * Reads the low nine mode bits in enum order, owner read first. Mode 0755 gives rwxr-xr-x;
     * file type bits above them are ignored.
     */
    private fun permissionsFromMode(mode: Int): Set<PosixFilePermission> =
        PosixFilePermission.values().filterIndexedTo(HashSet()) { i, _ -> mode and (0b100_000_000 shr i) != 0 }

    /**
     * Runs a command line in the current directory. Quotes group words. A trailing `>log:LEVEL` also sends the output
     * to the log at that level. [T] is `Unit`, `String` for the output or `List<String>` for its lines. A non-zero exit
     * throws an [IOException] with the command's stderr.
     */
    inline fun <reified T> invoke(command: String): T {
        val output = runCommand(command)
        return when (T::class) {
            Unit::class -> Unit as T
            String::class -> output as T
            // Trailing empty lines are dropped, so "a\nb\n" gives [a, b].
            List::class -> output.lines().dropLastWhile { it.isEmpty() } as T
            else -> throw IllegalArgumentException("Commands can't return ${T::class}")
        }
    }

    @PublishedApi
    internal fun runCommand(command: String): String {
        // A trailing ">log:warn" is cut from the command; the level name is uppercased and must
        // name a tinylog Level.
        val redirect = Regex("""\s*>log:(\w+)\s*$""").find(command)
        val commandLine = redirect?.let { command.substring(0, it.range.first) } ?: command
        log("$ $commandLine")
        val process = ProcessBuilder(splitWords(commandLine)).directory(cwd.toFile()).start()
        // Closing stdin makes a command that reads input see its end at once instead of waiting.
        process.outputStream.close()
        var stderr = ""
        // stderr is drained on its own thread, so a full pipe on either stream can't stall the
        // process.
        val stderrReader = thread { stderr = process.errorStream.bufferedReader().readText() }
        val stdout = process.inputStream.bufferedReader().readText()
        stderrReader.join()
        val exitCode = process.waitFor()
        // Output is logged only on success; on failure, stderr goes into the exception message.
        if (exitCode != 0) throw IOException("Command failed with exit code $exitCode: $commandLine\n$stderr")
        redirect?.let { logAt(Level.valueOf(it.groupValues[1].uppercase()), stdout.trimEnd()) }
        return stdout
    }

    /**
     * Splits on whitespace outside quotes. `tar -xf "my file.tar"` gives [tar, -xf, my file.tar].
     * There are no escapes, and '' gives an empty word.
     */
    private fun splitWords(command: String): List<String> {
        val words = mutableListOf<String>()
        val word = StringBuilder()
        var inWord = false
        var quote: Char? = null
        for (c in command) {
            when {
                // Inside quotes every character is kept until the same quote char closes them; an
                // unclosed quote runs to the end.
                quote != null -> if (c == quote) quote = null else word.append(c)
                c == '\'' || c == '"' -> { quote = c; inWord = true }
                c.isWhitespace() -> if (inWord) { words += word.toString(); word.clear(); inWord = false }
                else -> { word.append(c); inWord = true }
            }
        }
        if (inWord) words += word.toString()
        return words
    }

    class DownloadOptions(val url: URI) {
        var userAgent: String? = null
    }

    class HttpException(val url: URI, val statusCode: Int) : IOException("HTTP status $statusCode for $url")

    /**
     * Downloads [DownloadOptions.url] into [dir], named after the URL's last path segment, reporting bytes to the
     * progress consumer. Throws [HttpException] for a non-2xx status, and [IOException] if the connection fails.
     */
    fun wget(dir: Path, options: DownloadOptions): Path {
        val url = options.url
        /**
         * The file is named after the last segment of the URL path, without the query.
         */
        val target = resolve(dir).resolve(url.path.substringAfterLast('/'))
        log("wget $url $target")
        val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        val request = HttpRequest.newBuilder(url).apply { options.userAgent?.let { header("User-Agent", it) } }.build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        response.body().use { body ->
            if (response.statusCode() !in 200..299) throw HttpException(url, response.statusCode())
            // A missing Content-Length gives a null total, reported as progress of unknown size.
            val expected = response.headers().firstValueAsLong("Content-Length").let { if (it.isPresent) it.asLong else null }
            val message = "Downloading ${target.name}"
            var completed = 0L
            // One report at zero before the first byte, then one after each chunk read.
            progressConsumer.accept(ProgressReport(message, expected, completed))
            target.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = body.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    completed += read
                    progressConsumer.accept(ProgressReport(message, expected, completed))
                }
            }
        }
        return target
    }

    override fun trackProgressWith(consumer: Progress.Consumer): Shell {
        progressConsumer = consumer
        return this
    }

    /** Sets the level at which operations are logged; [Level.OFF] silences them. */
    fun setLoggingLevel(level: Level) {
        logLevel = level
    }

    /** A shell holds nothing open between operations, so there is nothing to release. */
    override fun close() {}

    /**
     * Normalizing removes `..` by text alone, without following links.
     */
    private fun resolve(path: Path): Path = cwd.resolve(path).normalize()

    private fun resolve(path: String): Path = resolve(Path.of(path))

    private fun log(message: String) = logAt(logLevel, message)

    private fun logAt(level: Level, message: String) = when (level) {
        Level.TRACE -> Logger.trace(message)
        Level.DEBUG -> Logger.debug(message)
        Level.INFO -> Logger.info(message)
        Level.WARN -> Logger.warn(message)
        Level.ERROR -> Logger.error(message)
        // OFF logs nothing, so setLoggingLevel(OFF) silences the shell's operations.
        Level.OFF -> Unit
    }

    private companion object {
        /**
         * Links are copied as links, attributes are kept, and existing targets are overwritten.
         */
        val copyOptions = arrayOf<CopyOption>(NOFOLLOW_LINKS, COPY_ATTRIBUTES, REPLACE_EXISTING)
        /**
         * Added to directories being walked or written into, so read-only modes don't block the
         * walk.
         */
        val ownerAll = PosixFilePermissions.fromString("rwx------")
    }
}
