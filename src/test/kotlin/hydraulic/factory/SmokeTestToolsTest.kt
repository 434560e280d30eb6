/*
 * Checks SmokeTestTools by serving archives from a local FileServer, pointing the example app's
 * download task at them, and comparing the unpacked tree with a golden text file. The archives are
 * built in memory: a zip with set Unix modes, a deb packed by dpkg-deb from a real folder, and a
 * hand-built deb holding only a data tarball of chosen tar entries. The hand-built deb shows that
 * unpacking rejects entries that would land outside the output folder.
 */
package hydraulic.factory

import hydraulic.factory.example.ExampleApp
import hydraulic.factory.utils.testing.SmokeTestTools
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions.fromString
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class SmokeTestToolsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The served URL replaces download.url so the build fetches these bytes, and golden picks the
     * file "<golden>.golden.txt" to compare against.
     */
    private fun serveAndCheck(name: String, bytes: ByteArray, golden: String) {
        FileServer(name to bytes).use {
            SmokeTestTools(ExampleApp::class.java, dir).buildAndCheck(
                "smoke", dir.resolve("out"), "download",
                extraConfigKeys = mapOf("download.url" to it.url(name)), goldenFile = "$golden.golden.txt"
            )
        }
    }

    /**
     * Modes are octal strings parsed in base 8, so "750" becomes 488; directory entries, named
     * with a trailing slash, get no content.
     */
    private fun zip() = ByteArrayOutputStream().also { bytes ->
        ZipArchiveOutputStream(bytes).use { zip ->
            mapOf("bin/" to "755", "bin/run" to "750", "notes.txt" to "640").forEach { (name, mode) ->
                zip.putArchiveEntry(ZipArchiveEntry(name).apply { unixMode = mode.toInt(8) })
                if (!name.endsWith("/")) zip.write(name.toByteArray())
                zip.closeArchiveEntry()
            }
        }
    }.toByteArray()

    /**
     * Needs dpkg-deb on the path; modes are set explicitly so the listing does not depend on the
     * umask, and --root-owner-group records root as the owner of every entry.
     */
    private fun deb(): ByteArray {
        val root = dir.resolve("pkg")
        root.resolve("DEBIAN").createDirectories().resolve("control").writeText(
            "Package: smoke\nVersion: 1.0\nArchitecture: all\nMaintainer: T <t@example.com>\nDescription: Smoke\n"
        )
        root.resolve("usr/bin").createDirectories().resolve("smoke").writeText("#!/bin/sh\n")
        mapOf("DEBIAN" to "rwxr-xr-x", "DEBIAN/control" to "rw-r--r--", "usr/bin/smoke" to "rwxr-x---")
            .forEach { (path, mode) -> root.resolve(path).setPosixFilePermissions(fromString(mode)) }
        val deb = dir.resolve("smoke.deb")
        assertEquals(0, ProcessBuilder("dpkg-deb", "--root-owner-group", "-Zxz", "--build", "$root", "$deb").start().waitFor())
        return deb.readBytes()
    }

    /** A deb whose data tarball holds just [entries], all empty. */
    private fun deb(vararg entries: TarArchiveEntry): ByteArray {
        val tar = ByteArrayOutputStream().also { bytes ->
            TarArchiveOutputStream(bytes).use { tar -> entries.forEach { tar.putArchiveEntry(it); tar.closeArchiveEntry() } }
        }.toByteArray()
        return ByteArrayOutputStream().also { bytes ->
            ArArchiveOutputStream(bytes).use { ar ->
                ar.putArchiveEntry(ArArchiveEntry("data.tar", tar.size.toLong()))
                ar.write(tar)
                ar.closeArchiveEntry()
            }
        }.toByteArray()
    }

    @Test
    fun `unpacks and checks a downloaded zip`() = serveAndCheck("a.zip", zip(), "zip")

    @Test
    fun `unpacks and checks a downloaded deb`() = serveAndCheck("a.deb", deb(), "deb")

    @Test
    fun `keeps a deb's entries inside the folder it is unpacked in`() {
        // The symlink points at dir itself, so writing link/escaped through it would land at
        // dir/escaped.
        val link = TarArchiveEntry("link", TarConstants.LF_SYMLINK).apply { linkName = "$dir" }
        val hardLink = TarArchiveEntry("hard", TarConstants.LF_LINK).apply { linkName = "../../../../outside" }
        // Created so that the hard link's target exists.
        dir.resolve("outside").writeText("")
        // Three ways out: a plain ../ path, a symlink followed by a file written through it, and a
        // hard link whose target climbs out; each must fail with IllegalArgumentException and
        // leave no escaped file behind.
        val escapes = listOf(arrayOf(TarArchiveEntry("../../../../escaped")), arrayOf(link, TarArchiveEntry("link/escaped")), arrayOf(hardLink))
        for (entries in escapes) {
            // Cleared between cases so that one case's leftovers cannot affect the next.
            dir.resolve("out").toFile().deleteRecursively()
            assertFailsWith<IllegalArgumentException> { serveAndCheck("a.deb", deb(*entries), "deb") }
            assertFalse(dir.resolve("escaped").exists())
        }
    }

    @Test
    fun `reports the diff from a wrong golden tree`() {
        // Checking the zip against the deb's golden file must fail, with a diff in the message
        // where - lines come from the golden tree and + lines from the actual one.
        val e = assertFailsWith<AssertionError> { serveAndCheck("a.zip", zip(), "deb") }
        // The failed check can leave smoke.actual.txt in the working directory, so it is removed
        // here.
        Path("smoke.actual.txt").deleteIfExists()
        assertContains(e.message!!, "-`--- a rwxr-xr-x")
        // notes.txt was zipped with mode 640, which is listed as rw-r-----.
        assertContains(e.message!!, "+`--- notes.txt rw-r-----")
    }
}
