/*
 * Puts one file into a cached tree directory, either by decoding a data URL's Base64 payload into
 * a file named "data" or by downloading it from the URL or one of its mirrors. The full URL string
 * is the cache key. If the URL has a fragment, it is checked against the SHA-256 of the download.
 * Candidate URLs are tried one at a time: a network failure moves on to the next, and only the
 * last one's failure stops the build. The result is the single entry left in the cache directory.
 */
package hydraulic.factory.tasks.std

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.kotlin.utils.text.truncate
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

/**
 * @param tryInOrder If true, try downloading in the order specified rather than randomly
 */
open class DownloadTask(build: Build, val url: URI, val mirrors: List<URI> = listOf(),
                   val tryInOrder: Boolean = false)
    : CachedTreeTask(build, 1) {

    override val usesNetwork: Boolean get() = true

    private fun getFileName() = url.path.substringAfterLast('/')

    /**
     * Computed once from the scheme at construction, and used by the display name, the progress
     * text and the build branch.
     */
    private val isDataURL = url.scheme == "data"

    override val displayName get() =
        if (isDataURL) "Write Base64 to disk"
        else "Download ${getFileName()}"

    override val cacheKey: String get() = url.toString()

    override val progressReportBase: Progress get() =
        ProgressReport(if (isDataURL) "Writing Base64 to disk"
        else "Downloading ${getFileName()}")

    private val userAgent = build.buildToolName

    override fun build(shell: Shell) {
        with(shell) {
            if (isDataURL) {
                val decodedData = try {
                    // The scheme-specific part is everything after "data:". The URL-safe alphabet
                    // is used, so input in the standard '+' and '/' alphabet is rejected as a user
                    // error.
                    Base64.getUrlDecoder().decode(url.schemeSpecificPart)
                } catch (e: IllegalArgumentException) {
                    throw UserError("URL is not valid base64: ${truncate(url.toString(), 20)}", e)
                }
                Files.write(dir() / "data", decodedData)
            } else {
                val fileInWorkDir = download()
                // Only the fragment text before the first ';' counts as the hash: "#ABC;x" gives
                // "abc". Without a fragment, no check is made.
                val expectedHash = url.fragment?.lowercase()?.substringBefore(';')
                if (expectedHash != null) {
                    // The hash is a hex string, so lowercasing it is safe.
                    val actualHash = sha256(fileInWorkDir)

                    // TODO: Other hash algos. Will need to encode the hash algo in the fragment in some way.

                    // Both hashes are compared in lowercase so that the comparison ignores case.
                    if (expectedHash != actualHash.lowercase()) {
                        throw UserError("Hash mismatch for $url - expected $expectedHash but got $actualHash. The presence of the hash " +
                                "indicates that this file wasn't expected to change, so you should investigate carefully to rule out " +
                                "a compromised server.")
                    }
                }
            }
        }
    }

    private fun Shell.download(): Path = (listOf(url) + mirrors).let { // Move the given URL to the head of the list
        // With tryInOrder the primary URL is tried first and the mirrors follow in list order;
        // otherwise every candidate, the primary included, is shuffled.
        val sortedWithGivenMaybeAtHead = if (tryInOrder) it else it.shuffled()

        sortedWithGivenMaybeAtHead.forEach { urlToTry ->
            try {
                val options = Shell.DownloadOptions(urlToTry).also { it.userAgent = userAgent }
                val currentTracker = progressTracker
                // Installs a tracker that forwards each report to the previous tracker with its
                // message set to null.
                trackProgressWith { report ->
                    currentTracker.accept(report.immutableReport().withMessage(null))
                }
                // Returning from inside forEach ends the download at the first success.
                return wget(dir(), options)
            } catch (e: Exception) {
                when (e) {
                    is Shell.HttpException, is IOException -> {
                        // HttpException or IOException on any but the last candidate only prints a
                        // warning; any other exception propagates at once.
                        if (urlToTry == sortedWithGivenMaybeAtHead.last()) {
                            throw UserError("Download failed for $urlToTry", e)
                        }
                        PrintUtils.printWarning("Download failed, retrying with an alternative URL: $urlToTry")
                    }
                    else -> throw e
                }
            }
        }

        // Only reachable with an empty candidate list, which cannot occur because the list always
        // contains url.
        throw IllegalStateException("Unreachable")
    }

    override val result: Path get() = super.result.getSingleEntry()

    companion object {
        @JvmStatic
        val supportedProtocols = setOf("http", "https", "data")
    }
}
