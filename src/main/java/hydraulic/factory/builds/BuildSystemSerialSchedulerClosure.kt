package hydraulic.factory.builds

internal class BuildSystemSerialSchedulerClosure(
    private val nextTasks: List<TaskGraph.Node<BuildSystem.BuildNode>>
) : () -> String {
    override fun invoke(): String = "Running: " + nextTasks.joinToString(transform = BuildSystemSerialSchedulerClosure1x1)
}
