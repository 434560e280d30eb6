package hydraulic.factory.builds

/**
 * Gives the node the task's unavailability as it stands now; a null on the task clears the node's.
 */
internal object CopyTaskUnavailability : (TaskGraph.Node<BuildSystem.BuildNode>) -> Unit {
    override fun invoke(node: TaskGraph.Node<BuildSystem.BuildNode>) {
        // Manual copy from task to node
        node.content.unavailability = node.content.task.unavailability
    }

}
