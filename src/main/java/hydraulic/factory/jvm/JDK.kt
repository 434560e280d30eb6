package hydraulic.factory.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.listDirectoryEntries

/**
 * A Java installation.
 */
interface JDK : Gettable {
    /** @return the path of this JDK, or null */
    val path: Path?

    /** @return the bundle root (the directory containing Contents/Home) or null if this is not a macOS bundle */
    val bundleRoot: Path?
        get() {
            val path = path ?: return null
            if (machine.os == OperatingSystems.macOS) {
                // Path.endsWith compares whole name elements, not a string suffix.
                if (path.endsWith(Paths.get("Contents", "Home"))) {
                    // try to find parent directory of the bundle
                    return path.resolve("..").resolve("..").normalize()
                }
            }
            return null
        }

    /** @return the Java version of this JDK */
    val javaVersion: Runtime.Version

    /** @return the implementor, if known */
    val implementor: String?

    /** @return the implementor version, if known */
    val implementorVersion: String?

    /** @return a list of modules that should be used for the jlink command */
    val modulesForLinking: List<String>

    /** @return the source, if known */
    val source: String?

    /** @return the machine this JDK is built for */
    val machine: Machine


    companion object {
        /**
         * Detect a JDK installation at the [path].
         *
         * @throws IllegalArgumentException if no JDK was found
         */
        @JvmStatic
        fun detect(path: Path): JDK {
            val releaseFile = "release"

            // check path
            val home = when {
                path.resolve(releaseFile).isReadable() -> path
                // Only matches when the path is a macOS bundle root; home then becomes
                // Contents/Home, while the original path is still passed on below.
                path.resolve("Contents").resolve("Home").resolve(releaseFile).isReadable() -> path.resolve("Contents").resolve("Home") // only true if pointed to bundle root
                else -> throw IllegalArgumentException("No JDK found because the file '$releaseFile' wasn't located.")
            }

            val jdkReleaseFile = JDKReleaseFile.parseJDK(home)
            val (platform, version) = jdkReleaseFile.let { jdkRelFile ->
                if (jdkRelFile != null && jdkRelFile.osArch != null && jdkRelFile.osName != null) {
                    (jdkRelFile.osName.let { osName ->
                        "$osName.${jdkRelFile.osArch}".let {
                            // A libc of "default" is left out, so osName "Linux", osArch "x64",
                            // libc "musl" becomes "linux.x64.musl" after lowercasing.
                            if (jdkRelFile.libc != null && jdkRelFile.libc != "default")
                                "$it.${jdkRelFile.libc}"
                            else
                                it
                        }
                    }.lowercase().let(Machine::parse)) to jdkRelFile.javaVersion
                } else { // try to get the Java version and platform from jmods
                    val jmodsDir = home.resolve("jmods")
                    require(jmodsDir.exists()) { // check that jmods are present
                        "Attempt to find a JDK in $home failed, release file does not contain os name/arch " +
                                "and jmods not present."
                    }
                    try {
                        val baseJMod = jmodsDir.resolve("java.base.jmod")
                        require(baseJMod.exists()) {
                            "$baseJMod does not exist, bad JDK build"
                        }
                        val result = Shell(Path.of(".")).use {
                            it.invoke<List<String>>("jmod describe '$baseJMod'")
                        }
                        val requiredVersionString = (result.single { it.startsWith("java.base@") })
                            .split('@')[1]

                        // A line "platform linux-amd64" yields "linux.amd64".
                        val platformString = (result.single { it.startsWith("platform ") })
                            .split(' ')[1]
                            .split('-').let { (platform, arch) ->
                                "$platform.$arch"
                            }
                        Machine.parse(platformString.lowercase()) to Runtime.Version.parse(requiredVersionString)
                    } catch (e: IllegalArgumentException) {
                        // Failed require checks are rethrown as-is so their specific messages are
                        // not replaced by the generic wrapper.
                        throw e
                    } catch (e: IllegalStateException) {
                        throw e
                    } catch (e: Exception) {
                        // Any other failure, including a missing or duplicate line in the jmod
                        // output or a platform without '-', ends up here as
                        // IllegalArgumentException.
                        throw IllegalArgumentException("Directory does not seem to contain readable jmods", e)
                    }
                }
            }

            val jmodsPath = home.resolve("jmods")
            val modulesForLinking = if (jmodsPath.exists()) {
                // Module names come from the file names: "java.base.jmod" gives "java.base". Empty
                // when there is no jmods directory.
                jmodsPath.listDirectoryEntries("*.jmod")
                    .map { it.fileName.toString().removeSuffix(".jmod") }
            } else emptyList<String>()
            // Both the resolved home and the path the caller gave are kept.
            return DetectedJDK(home, version, jdkReleaseFile, modulesForLinking, platform, path)
        }
    }
}
