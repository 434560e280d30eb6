package hydraulic.factory.builds

internal class BuildSystemExecuteWithNamedThreadAndLoggingClosure1x1<T>(private val body: () -> T) : () -> T {
    override fun invoke(): T = body()
}
