package hydraulic.factory.builds

internal class BuildSystemExecuteTaskClosure1x2(private val name: String) : () -> String {
    override fun invoke(): String = "Finished $name"
}
