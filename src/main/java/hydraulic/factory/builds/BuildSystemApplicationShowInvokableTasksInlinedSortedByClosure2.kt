package hydraulic.factory.builds

internal class BuildSystemApplicationShowInvokableTasksInlinedSortedByClosure2 : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>) = a.first.compareTo(b.first)
}
