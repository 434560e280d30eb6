package hydraulic.factory.tasks

import java.nio.file.Path

/** Something whose output is at [pathToGet], to be copied out by `make`. */
interface Gettable {
    val pathToGet: Path
}
