/*
 * Maps a task graph node to its task's display name.
 */
package hydraulic.factory.builds

internal object NodeDisplayName :
    (TaskGraph.Node<BuildSystem.BuildNode>) -> String {
    override fun invoke(it: TaskGraph.Node<BuildSystem.BuildNode>): String = it.content.task.displayName
}
