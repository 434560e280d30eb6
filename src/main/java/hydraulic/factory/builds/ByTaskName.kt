/*
 * Orders pairs by their first string alone; the second element never affects the order.
 */
package hydraulic.factory.builds

internal class ByTaskName<T> : Comparator<Pair<String, T>> {
    override fun compare(a: Pair<String, T>, b: Pair<String, T>) = a.first.compareTo(b.first)
}
