/*
 * Drives the example app through its command line as runExample does, writing a fresh config each
 * time that points the download at an inline data: URL. The tests cover copying outputs under the
 * overwrite modes, listing tasks and rejecting unknown or ambiguous names, drawing the dependency
 * tree, and reuse of the disk cache under the data directory, which a second opener cannot share
 * while it is held open.
 */
package hydraulic.factory

import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.TimeoutException
import kotlin.io.path.appendText
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class ExampleAppTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Builds a data: URL whose payload is the URL-safe Base64 of text, so the download needs no
     * network; data("hello") serves the five bytes of hello.
     */
    private fun data(text: String) = "data:" + Base64.getUrlEncoder().encodeToString(text.toByteArray())

    /**
     * Rewrites build.conf on every call so each run starts from the same config, with the data
     * directory and config file passed ahead of the caller's arguments.
     */
    private fun example(vararg args: String): Pair<Int, String> {
        val conf = dir.resolve("build.conf")
        conf.writeText("download.url=${data("hello")}\narchive.name=greeting\n")
        return runExample("--data-dir", "$dir/data", "-f", "$conf", *args)
    }

    @Test
    fun `make copies the archive out and guards the output`() {
        assertEquals(0, example("make", "archive", "-o", "out").first)
        val file = dir.resolve("out/greeting/data")
        assertEquals("hello", file.readText())
        // The second run replaces an output that it wrote itself and that no one edited, so it
        // still exits 0.
        assertEquals(0, example("make", "archive", "-o", "out").first)   // SAFE_REPLACE of an untouched output
        file.appendText("!")
        // Once the output file has been edited, the default mode refuses to replace it, exits with
        // 1 and says the file was changed.
        val (code, printed) = example("make", "archive", "-o", "out")
        assertEquals(1, code)
        assertContains(printed, "has been changed")
        // --overwrite=STOP refuses any existing output, while a bare --overwrite replaces it and
        // restores the original content.
        assertContains(example("make", "archive", "-o", "out", "--overwrite=STOP").second, "already exists")
        assertEquals(0, example("make", "archive", "-o", "out", "--overwrite").first)
        assertEquals("hello", file.readText())
    }

    @Test
    fun `the task list names the tasks and unknown names fail`() {
        val (code, printed) = example("make")
        assertEquals(0, code)
        assertContains(printed, "archive: Puts the downloaded file")
        assertContains(printed, "download: Downloads the file")
        // An unknown task name exits with code 2.
        assertEquals(2, example("make", "nosuch").first)
    }

    class EchoTask : BuildTask {
        override fun build(shell: Shell) {}
    }

    @CommandLine.Command(name = "ambiguous")
    class AmbiguousApp : BuildSystemApplication() {
        override val pathToCache: Path get() = error("unused")
        override val invokableTasks: Set<BuildTask> = setOf(EchoTask(), EchoTask())
    }

    @Test
    fun `an ambiguous task name is reported`() {
        val printed = ByteArrayOutputStream()
        val err = System.err
        // The error is printed to standard error, so that stream is captured here and restored in
        // finally.
        System.setErr(PrintStream(printed, true))
        try {
            assertEquals(2, CommandLine(AmbiguousApp()).execute("make", "echo"))
        } finally {
            System.setErr(err)
        }
        assertContains(printed.toString(), "Task echo is ambiguous")
    }

    @Test
    fun `task-dependencies draws the tree`() {
        val (code, printed) = example("task-dependencies", "archive")
        assertEquals(0, code)
        assertContains(printed, "Archive")
        assertContains(printed, "Write Base64 to disk")
        // The archive task plus its download dependency make two unique tasks.
        assertContains(printed, "2 unique tasks.")
    }

    @Test
    fun `the cache is reused, keyed by dependencies and rerun on request`() {
        assertEquals(0, example("make", "archive", "-o", "out").first)
        // With --assert-no-cache-misses set, a second identical run must be served from what the
        // first run cached.
        assertEquals(0, example("--assert-no-cache-misses", "make", "archive", "-o", "out").first)

        // Changing download.url through -K must show up in the lines printed for the download and
        // for the archive that depends on it.
        val changed = example("--assert-no-cache-misses", "-Kdownload.url=${data("bye")}", "make", "archive", "-o", "out2").second
        assertContains(changed, "download: Write Base64 to disk")
        assertContains(changed, "archive: Archive")

        // --rerun names only download, so download is listed while archive is not.
        val rerun = example("--assert-no-cache-misses", "make", "archive", "-o", "out3", "--rerun=download").second
        assertContains(rerun, "download: Write Base64 to disk")
        assertFalse("archive: Archive" in rerun)

        // While one instance holds the cache open, a second open of the same folder times out.
        LocalDiskCache(dir.resolve("data/cache"), LocalDiskCache.Configuration()).open().use {
            assertFailsWith<TimeoutException> { LocalDiskCache(dir.resolve("data/cache"), LocalDiskCache.Configuration()).open() }
        }
        // A cache size under 1 GB is rejected with exit code 1.
        val (code, printed) = example("--cache-size-gb", "0.5", "make", "archive", "-o", "out4")
        assertEquals(1, code)
        assertContains(printed, "Error: Conveyor requires at least 1GB")
    }
}
