package hydraulic.factory.builds

import org.tinylog.Supplier

class BuildSystemApplicationSystemForTaskInlinedTraceElapsedClosure<T>(private val msg: String) : Supplier<Any> {
    override fun get(): Any {
        return msg
    }
}
