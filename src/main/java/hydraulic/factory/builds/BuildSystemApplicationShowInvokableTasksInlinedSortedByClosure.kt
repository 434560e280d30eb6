package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

internal class BuildSystemApplicationShowInvokableTasksInlinedSortedByClosure : Comparator<Pair<String, BuildTask>> {
    override fun compare(a: Pair<String, BuildTask>, b: Pair<String, BuildTask>) = a.first.compareTo(b.first)
}
