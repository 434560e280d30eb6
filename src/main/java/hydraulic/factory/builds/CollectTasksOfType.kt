/*
 * Graph-node visitor that records each task of the given class, paired with its node's
 * unavailability, into a caller-supplied identity map.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import java.util.IdentityHashMap

internal class CollectTasksOfType(
    private val type: Class<out BuildTask>,
    private val results: IdentityHashMap<BuildTask, BuildSystem.GraphQueryResult.TaskResult>
) : (TaskGraph.Node<BuildSystem.BuildNode>) -> Unit {
    override fun invoke(node: TaskGraph.Node<BuildSystem.BuildNode>) {
        val task = node.content.task
        if (type.isInstance(task))
            // Keys compare by identity, so revisiting a task overwrites its entry.
            results[task] = BuildSystem.GraphQueryResult.TaskResult(task, node.content.unavailability)
    }

}
