/*
 * Produces, when invoked, a log line announcing a build's start for a task and source file base.
 */
package hydraulic.factory.utils.testing

import dev.hydraulic.types.machines.Machine

internal class BuildStartMessage(
    private val task: String,
    private val fileNameBase: String,
    private val machine: Machine?
) : () -> String {

    /**
     * A null machine prints as "all supported machines".
     */
    override fun invoke(): String =
        ">>> START BUILD OF $task from $fileNameBase for ${machine ?: "all supported machines"}"
}
