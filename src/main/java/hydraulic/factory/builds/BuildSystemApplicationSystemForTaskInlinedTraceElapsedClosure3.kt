package hydraulic.factory.builds

import org.tinylog.Supplier

class BuildSystemApplicationSystemForTaskInlinedTraceElapsedClosure3<T>(private val msg: String) : Supplier<Any> {
    override fun get(): Any {
        return msg
    }
}
