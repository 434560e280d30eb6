package hydraulic.factory.builds

internal class BuildSystemDependencyTreeToANSITreeNodesInvokeInlinedSortedByClosure1x1 :
    Comparator<BuildSystemDependencyTreeASCIITreeNode> {
    override fun compare(a: BuildSystemDependencyTreeASCIITreeNode, b: BuildSystemDependencyTreeASCIITreeNode) =
        a.text.compareTo(b.text)
}
