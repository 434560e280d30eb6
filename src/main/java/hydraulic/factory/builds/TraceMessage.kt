/*
 * Wraps a fixed string as a tinylog Supplier that returns it unchanged on every get call.
 */
package hydraulic.factory.builds

import org.tinylog.Supplier

class TraceMessage(private val msg: String) : Supplier<Any> {
    override fun get(): Any {
        return msg
    }
}
