package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

internal class BuildSystemDependencyTreeToANSITreeClosure2(
    private val seen: MutableMap<BuildTask, Unit>
) : (BuildSystemDependencyTreeASCIITreeNode) -> Unit {
    override fun invoke(node: BuildSystemDependencyTreeASCIITreeNode) {
        seen[node.taskNode.content.task] = Unit
    }
}
