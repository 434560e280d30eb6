/*
 * Returns a new empty insertion-ordered map on each call, so no two callers share one.
 */
package hydraulic.factory.tasks.impl

internal object EmptyUserKeys : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> = LinkedHashMap()
}
