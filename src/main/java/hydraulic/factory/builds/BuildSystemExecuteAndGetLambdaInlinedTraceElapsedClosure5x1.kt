package hydraulic.factory.builds

import org.tinylog.Supplier

class BuildSystemExecuteAndGetLambdaInlinedTraceElapsedClosure5x1<T>(private val msg: String) : Supplier<String> {
    override fun get(): String = msg
}
