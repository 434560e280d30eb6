package hydraulic.factory.builds

import org.tinylog.Supplier

class BuildSystemExecuteAndGetLambdaInlinedTraceElapsedClosure5x3<T>(private val msg: String) : Supplier<String> {
    override fun get(): String = msg
}
