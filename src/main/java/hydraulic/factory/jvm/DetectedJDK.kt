package hydraulic.factory.jvm

import dev.hydraulic.types.machines.Machine
import java.nio.file.Path

/** A JDK found by [JDK.detect] in its home [path]; [pathToGet] is the path that was given to it. */
internal class DetectedJDK(
    override val path: Path,
    override val javaVersion: Runtime.Version,
    releaseFile: JDKReleaseFile?,
    override val modulesForLinking: List<String>,
    override val machine: Machine,
    override val pathToGet: Path
) : JDK {
    /**
     * These three are null when there is no release file, and are read once, at construction.
     */
    override val implementor: String? = releaseFile?.implementor
    override val implementorVersion: String? = releaseFile?.implementorVersion
    override val source: String? = releaseFile?.source
}
