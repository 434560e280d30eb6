/*
 * Maps an entry of a task-to-future map to the key task's display name, ignoring the future and
 * its result.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import java.util.concurrent.CompletableFuture

internal object StillRunningTaskName : (MutableMap.MutableEntry<BuildTask, CompletableFuture<Pair<BuildTask, Any?>>>) -> String {
    override fun invoke(it: MutableMap.MutableEntry<BuildTask, CompletableFuture<Pair<BuildTask, Any?>>>): String = it.key.displayName
}
