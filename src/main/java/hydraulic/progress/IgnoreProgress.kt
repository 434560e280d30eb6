/*
 * Progress consumer that discards every report it receives.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress

object IgnoreProgress : Progress.Consumer {
    override fun accept(report: Progress) {}
}
