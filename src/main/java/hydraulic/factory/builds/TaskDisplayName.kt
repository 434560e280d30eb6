/*
 * Function object that returns a task's display name as a CharSequence.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

internal object TaskDisplayName : (BuildTask) -> CharSequence {
    override fun invoke(it: BuildTask): CharSequence = it.displayName
}
