package hydraulic.factory.builds

internal class BuildSystemExecuteTaskClosure1x1x1(private val name: String) : () -> String {
    override fun invoke(): String = "Building $name"
}
