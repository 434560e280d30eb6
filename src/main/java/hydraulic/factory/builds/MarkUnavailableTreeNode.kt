/*
 * Tree-node visitor for nodes with an unavailability: it appends the reason to the label, passes a
 * marker to dim, drops the children and counts the node.
 */
package hydraulic.factory.builds

import java.util.concurrent.atomic.AtomicReference

internal class MarkUnavailableTreeNode(
    private val numUnavailable: AtomicReference<Int?>
) : (BuildSystemDependencyTreeASCIITreeNode) -> Unit {
    override fun invoke(node: BuildSystemDependencyTreeASCIITreeNode) {
        node.unavailability?.let { availability ->
            node.text = node.taskNode.content
                .task
                .displayName + "  [" + availability.reason + "]"
            node.dim("\u2718 ")
            node.children = emptyList()
            // A null count is treated as zero, so the first marked node stores 1.
            numUnavailable.set((numUnavailable.get() ?: 0) + 1)
        }
    }
}
