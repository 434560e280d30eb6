/*
 * Renders the thread name and a colon, then one indented "at" line per stack frame; an empty stack
 * gives only the name line.
 */
package hydraulic.factory.builds

internal object ThreadStack : (Pair<Thread, Array<StackTraceElement>>) -> String {
    override fun invoke(it: Pair<Thread, Array<StackTraceElement>>): String =
        it.first.name + ":\n" + it.second.joinToString("\n") { "    at $it" }
}
