/*
 * Builds "Running: a, b" from the given nodes, each named by NodeDisplayName and joined with
 * commas, only when invoked.
 */
package hydraulic.factory.builds

internal class RunningTasksMessage(
    private val nextTasks: List<TaskGraph.Node<BuildSystem.BuildNode>>
) : () -> String {
    override fun invoke(): String = "Running: " + nextTasks.joinToString(transform = NodeDisplayName)
}
