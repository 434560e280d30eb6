package hydraulic.factory.jvm

import java.nio.file.Path
import kotlin.io.path.readLines

/** The `release` file of a JDK home, made of `KEY="value"` lines. */
class JDKReleaseFile(private val values: Map<String, String>, val javaVersion: Runtime.Version) {
    /**
     * Each getter returns null when the release file lacks that key.
     */
    val osName: String? get() = values["OS_NAME"]
    val osArch: String? get() = values["OS_ARCH"]
    val libc: String? get() = values["LIBC"]
    val implementor: String? get() = values["IMPLEMENTOR"]
    val implementorVersion: String? get() = values["IMPLEMENTOR_VERSION"]
    val source: String? get() = values["SOURCE"]

    companion object {
        /** Parses the release file in [home], or returns null if it can't be read or names no Java version. */
        fun parseJDK(home: Path): JDKReleaseFile? {
            // Only lines containing '=' are kept, split at the first one. `JAVA_VERSION="17.0.2"`
            // becomes JAVA_VERSION to 17.0.2. A repeated key keeps its last value.
            val values = try {
                home.resolve("release").readLines()
                    .filter { '=' in it }
                    .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim().removeSurrounding("\"") }
            } catch (e: Exception) {
                // Any failure to read the file, including a missing file, gives null rather than
                // an exception.
                return null
            }
            val version = values["JAVA_VERSION"] ?: return null
            // A value Runtime.Version can't parse, such as 1.8.0_292, gives null too.
            return JDKReleaseFile(values, try { Runtime.Version.parse(version) } catch (e: IllegalArgumentException) { return null })
        }
    }
}
