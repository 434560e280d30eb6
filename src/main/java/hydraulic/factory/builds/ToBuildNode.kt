/*
 * Turns a task graph node into a new BuildNode that holds the node's task.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

internal object ToBuildNode :
    (TaskGraph.Node<BuildTask>, List<BuildSystem.BuildNode>) -> BuildSystem.BuildNode {
    override fun invoke(node: TaskGraph.Node<BuildTask>, results: List<BuildSystem.BuildNode>) = BuildSystem.BuildNode(node.content)
}
