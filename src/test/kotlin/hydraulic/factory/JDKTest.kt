/*
 * Checks how a JDK folder is detected: from its release file when that names the OS and
 * architecture, or else from the java.base jmod copied from the JDK running the test. home builds
 * a fake JDK folder with a jmods directory holding java.base.jmod, left empty unless a real one is
 * given, and a release file with the given text.
 */
package hydraulic.factory

import hydraulic.factory.jvm.JDK
import hydraulic.factory.jvm.JDKReleaseFile
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class JDKTest {
    @TempDir
    lateinit var dir: Path

    private fun home(name: String, release: String, baseJmod: Path? = null) = dir.resolve(name).apply {
        resolve("jmods").createDirectories().resolve("java.base.jmod").let { baseJmod?.copyTo(it) ?: it.createFile() }
        resolve("release").writeText(release)
    }

    @Test
    fun `detects from the release file`() {
        val jdk = JDK.detect(home("a", """
            JAVA_VERSION="21.0.2"
            OS_NAME="Linux"
            OS_ARCH="x86_64"
            LIBC="musl"
            IMPLEMENTOR="Eclipse Adoptium"
            IMPLEMENTOR_VERSION="Temurin-21.0.2+13"
        """.trimIndent()))
        assertEquals(Runtime.Version.parse("21.0.2"), jdk.javaVersion)
        // OS_ARCH x86_64 is reported as amd64, and LIBC musl adds the muslc suffix.
        assertEquals("linux.amd64.muslc", "${jdk.machine}")
        assertEquals("Eclipse Adoptium" to "Temurin-21.0.2+13", jdk.implementor to jdk.implementorVersion)
        // java.base is the one module listed because it is the one jmod present in the folder.
        assertEquals(listOf("java.base"), jdk.modulesForLinking)
    }

    @Test
    fun `detects from jmods when the release file names no platform`() {
        // The real java.base.jmod supplies the platform and version that the release file lacks;
        // the expected machine assumes the test runs on Linux.
        val jmod = Path.of(System.getProperty("java.home"), "jmods", "java.base.jmod")
        val jdk = JDK.detect(home("b", "JAVA_VERSION=\"1\"\nIMPLEMENTOR=\"X\"", jmod))
        assertEquals("linux." + System.getProperty("os.arch"), "${jdk.machine}")
        assertEquals(Runtime.version().feature(), jdk.javaVersion.feature())
        assertEquals("X", jdk.implementor)
    }

    @Test
    fun `rejects a folder without a release file`() {
        assertFailsWith<IllegalArgumentException> { JDK.detect(dir) }
    }

    @Test
    fun `a JDK 8 release file gives no version`() {
        // A 1.8-style version string yields null instead of a version.
        assertNull(JDKReleaseFile.parseJDK(home("c", "JAVA_VERSION=\"1.8.0_392\"\nOS_NAME=\"Linux\"\nOS_ARCH=\"amd64\"")))
    }
}
