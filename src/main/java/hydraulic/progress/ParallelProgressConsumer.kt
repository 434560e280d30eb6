package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * Shows the progress of a build whose tasks run on several workers. It takes the overall progress, and
 * [startTask] gives the consumer for one task's progress on worker [index].
 */
interface ParallelProgressConsumer : Progress.Consumer, AutoCloseable {
    fun startTask(index: Int, name: String): Progress.Consumer

    /** Stops writing to the console while a task uses it. */
    fun suppressConsoleIO()

    fun unsuppressConsoleIO()
}

object IgnoreTaskProgressTracker : ParallelProgressConsumer {
    override fun accept(report: Progress) {}
    override fun startTask(index: Int, name: String): Progress.Consumer = IgnoreProgress
    override fun suppressConsoleIO() {}
    override fun unsuppressConsoleIO() {}
    override fun close() {}
}
