package hydraulic.progress

import hydraulic.types.progress.Progress

/** Counts completed work and sends each new report to [consumer]. */
class ProgressEmitter(initial: Progress, private val consumer: Progress.Consumer) {
    @Volatile
    var lastReport: Progress = initial.immutableReport()
        private set

    fun increment() {
        val report = synchronized(this) {
            ProgressReport(lastReport.message, lastReport.expected, lastReport.completed + 1).also { lastReport = it }
        }
        consumer.accept(report)
    }
}
