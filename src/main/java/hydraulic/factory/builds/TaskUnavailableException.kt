/*
 * Reports a requested task as unavailable, with its CLI name and reason.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

class TaskUnavailableException(val task: BuildTask, reason: String) :
    RuntimeException("Requested task '${task.cliName}' is unavailable: $reason")
