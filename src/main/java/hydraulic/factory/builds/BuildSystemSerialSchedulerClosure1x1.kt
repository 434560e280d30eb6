package hydraulic.factory.builds

internal object BuildSystemSerialSchedulerClosure1x1 :
    (TaskGraph.Node<BuildSystem.BuildNode>) -> String {
    override fun invoke(it: TaskGraph.Node<BuildSystem.BuildNode>): String = it.content.task.displayName
}
