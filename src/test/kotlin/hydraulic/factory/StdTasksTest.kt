/*
 * Runs standard tasks through BuildSystem inside a TestBuild whose cache lives under the temp
 * folder. It covers DownloadTask's hash check, its fallback to mirrors and its error for bad data:
 * URLs, and an AttachedDirectoryBuildTask that keeps one cache entry per attached folder, which
 * each build edits again.
 */
package hydraulic.factory

import hydraulic.factory.builds.Build
import hydraulic.factory.builds.BuildSystem
import hydraulic.factory.tasks.AttachedDirectoryBuildTask
import hydraulic.factory.tasks.std.DownloadTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class StdTasksTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Builds and runs a fresh DownloadTask on each call, then returns the text of the file it
     * produced.
     */
    private fun download(build: Build, url: String, vararg mirrors: String): String {
        val task = DownloadTask(build, URI(url), mirrors.map(::URI), tryInOrder = true)
        BuildSystem(task).execute(dir)
        return task.result.readText()
    }

    @Test
    fun `downloads check their hash and fall back to mirrors`() {
        val bytes = "payload".toByteArray()
        val hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
        FileServer("f.bin" to bytes).use { server ->
            TestBuild(dir).use { build ->
                assertEquals("payload", download(build, server.url("f.bin#$hash")))
                // A digest that does not match the payload fails with a UserError naming a hash
                // mismatch.
                assertContains(assertFailsWith<UserError> { download(build, server.url("f.bin#${"0".repeat(64)}")) }.message!!, "Hash mismatch")
                // gone/f.bin gets a 404 from the server, so the mirror supplies the file.
                assertEquals("payload", download(build, server.url("gone/f.bin"), server.url("f.bin")))
                // An invalid Base64 payload in a data: URL is reported as a user error.
                assertContains(assertFailsWith<UserError> { download(build, "data:@@@") }.message!!, "not valid base64")
            }
        }
    }

    /**
     * Each build adds one to the count file kept in the task's cache entry, starting from 1 when
     * the file is absent.
     */
    class Counter(build: Build, attachedDirectory: Path) : AttachedDirectoryBuildTask(build, attachedDirectory) {
        override fun editCacheEntry(shell: Shell) {
            val file = shell.dir().resolve("count")
            file.writeText("${(if (file.exists()) file.readText().toInt() else 0) + 1}")
        }
    }

    @Test
    fun `an attached directory keeps one entry that each build edits`() {
        TestBuild(dir).use { build ->
            fun count(attached: Path) = Counter(build, attached.createDirectories()).also { BuildSystem(it).execute(dir) }
                .result.resolve("count").readText()
            // Two builds on folder a share one entry, so the count goes 1 then 2; folder b gets
            // its own entry and starts again at 1.
            assertEquals(listOf("1", "2", "1"), listOf(count(dir.resolve("a")), count(dir.resolve("a")), count(dir.resolve("b"))))
        }
    }
}
