/*
 * Orders drawn tree nodes by their text as it stands, so a prefix or ANSI codes added by dim
 * change the order.
 */
package hydraulic.factory.builds

internal class TreeNodesByText :
    Comparator<BuildSystemDependencyTreeASCIITreeNode> {
    override fun compare(a: BuildSystemDependencyTreeASCIITreeNode, b: BuildSystemDependencyTreeASCIITreeNode) =
        a.text.compareTo(b.text)
}
