/*
 * Adds each tree node's build task to a caller-owned map used as a set, so repeats of one task
 * leave a single key.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

internal class RecordTreeNodeTask(
    private val seen: MutableMap<BuildTask, Unit>
) : (BuildSystemDependencyTreeASCIITreeNode) -> Unit {
    override fun invoke(node: BuildSystemDependencyTreeASCIITreeNode) {
        seen[node.taskNode.content.task] = Unit
    }
}
