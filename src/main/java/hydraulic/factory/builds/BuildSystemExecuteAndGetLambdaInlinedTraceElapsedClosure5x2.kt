package hydraulic.factory.builds

import org.tinylog.Supplier

class BuildSystemExecuteAndGetLambdaInlinedTraceElapsedClosure5x2<T>(private val msg: String) : Supplier<String> {
    override fun get(): String = msg
}
