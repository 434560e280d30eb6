/*
 * Redraws a block of lines in place: the overall task count, then one line for each worker slot.
 * Every report or task update stores its text under the lock and then redraws the whole block over
 * the one drawn last. While output is suppressed, updates are still stored but not drawn.
 * Unsuppressing forgets the old block and draws a new one below whatever the task printed.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress
import java.io.PrintStream

/** Draws the build's progress in place with ANSI codes: a line for the whole build, then one per worker. */
class TerminalProgressTracker(private val terminal: PrintStream, parallelism: Int) : ParallelProgressConsumer {
    private var overall: Progress? = null
    private val workers = arrayOfNulls<String>(parallelism)
    private var suppressed = false
    private var drawnLines = 0

    override fun accept(report: Progress) = synchronized(this) {
        overall = report
        draw()
    }

    override fun startTask(index: Int, name: String): Progress.Consumer {
        update(index, name)
        // For example, task "compile" with message "jar" and 3 of 10 done shows "compile: jar (3
        // of 10)".
        return Progress.Consumer { report -> update(index, name + (report.message?.let { ": $it" } ?: "") + fraction(report)) }
    }

    private fun update(index: Int, line: String) = synchronized(this) {
        workers[index] = line
        draw()
    }

    private fun fraction(report: Progress) = report.expected?.let { " (${report.completed} of $it)" } ?: ""

    private fun draw() {
        if (suppressed) return
        val lines = listOf("Built " + (overall?.let { "${it.completed} of ${it.expected}" } ?: "0") + " tasks") +
                workers.mapIndexed { i, it -> "  ${i + 1}: ${it ?: ""}" }
        val out = StringBuilder()
        // ESC [n A moves the cursor up over the n lines drawn last time, and ESC [2K clears each
        // line before it is rewritten.
        if (drawnLines > 0) out.append("\u001B[${drawnLines}A")
        lines.forEach { out.append("\r\u001B[2K").append(it).append('\n') }
        terminal.print(out)
        terminal.flush()
        drawnLines = lines.size
    }

    override fun suppressConsoleIO() = synchronized(this) { suppressed = true }

    override fun unsuppressConsoleIO() = synchronized(this) {
        suppressed = false
        drawnLines = 0
        draw()
    }

    override fun close() = synchronized(this) { draw() }
}
