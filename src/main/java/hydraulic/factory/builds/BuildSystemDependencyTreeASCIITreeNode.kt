package hydraulic.factory.builds

import org.barfuin.texttree.api.DefaultNode

/** A node of the drawn dependency tree. */
internal class BuildSystemDependencyTreeASCIITreeNode(
    val system: BuildSystem,
    private val fancy: Boolean,
    text: String,
    val taskNode: TaskGraph.Node<BuildSystem.BuildNode>
) : DefaultNode(text) {
    val unavailability get() = taskNode.content.unavailability

    /** Puts [prefix] before the text, and dims the text when drawing with ANSI codes. */
    fun dim(prefix: String) {
        text = prefix + if (fancy) "\u001B[2m$text\u001B[0m" else text
    }
}
