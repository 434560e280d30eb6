package hydraulic.progress

import hydraulic.types.progress.Progress

/** Prints a plain line as each task starts, for pipes and CI. */
class PlainParallelTaskTracker : ParallelProgressConsumer {
    override fun accept(report: Progress) {}

    override fun startTask(index: Int, name: String): Progress.Consumer {
        println("• $name")
        return IgnoreProgress
    }

    override fun suppressConsoleIO() {}
    override fun unsuppressConsoleIO() {}
    override fun close() {}
}
