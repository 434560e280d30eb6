/*
 * Supplies, when invoked, a log line reporting a finished build's task, source file base and
 * elapsed milliseconds.
 */
package hydraulic.factory.utils.testing

internal class BuildEndMessage(
    private val task: String,
    private val fileNameBase: String,
    private val elapsed: Long
) : () -> String {

    override fun invoke(): String = ">>> END BUILD OF $task from $fileNameBase (in $elapsed msec)"
}
