/*
 * Builds a dependency graph from a root build task, keeping one node per task instance so shared
 * dependencies are shared nodes, and rejecting cycles. Nodes then report size counts and support
 * mapping and traversal, which always handle dependencies before the node needing them.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import java.util.IdentityHashMap
import java.util.LinkedList

class TaskGraph(root: BuildTask) {

    private val taskToNodeMap = IdentityHashMap<BuildTask, Node<BuildTask>>()
    val root: Node<BuildTask> = taskToNode(root, listOf())

    /**
     * Memoized by identity, so a task reached twice yields the same node; path is the chain from
     * the root, e.g. path [A, B, C] meeting B throws with [B, C, B].
     */
    private fun taskToNode(task: BuildTask, path: List<BuildTask>): Node<BuildTask> {
        taskToNodeMap[task]?.let { return it }

        // Duplicate dependencies collapse here, giving one child each.
        val dependencies = task.dependencies.toSet()

        if (dependencies.isEmpty())
            return Node(task, listOf()).also { taskToNodeMap[task] = it }

        if (path.contains(task))
            throw CircularDependencyException(
                path.subList(path.indexOf(task), path.size) + listOf(task)
            )

        return Node(
            task,
            dependencies.map { dependencyTask ->
                taskToNode(dependencyTask, path + task)
            }
        ).also { taskToNodeMap[task] = it }
    }

    class Node<T : Any>(val content: T, val dependencies: List<Node<T>>) {

        /**
         * Counts every occurrence, so shared nodes count repeatedly: A→B, A→C, B→D, C→D gives 5,
         * while numberOfUniqueNodes gives 4.
         */
        val numberOfNodes: Int = dependencies.fold(1) { acc, node -> acc + node.numberOfNodes }

        // Counts the distinct node contents reachable from this node by traversing the graph.
        val numberOfUniqueNodes: Int
            get() {
                val seen = HashSet<T>()
                val toVisit = LinkedList<Node<T>>()
                toVisit.add(this)

                while (toVisit.isNotEmpty()) {
                    val nextNode = toVisit.pop()
                    // Deduplicates by content equality, not identity, and is recomputed on each
                    // access.
                    if (seen.add(nextNode.content))
                        toVisit.addAll(nextNode.dependencies)
                }

                return seen.size
            }

        fun <R : Any> map(mapper: (node: Node<T>, results: List<R>) -> R): Node<R> =
            mapInner(mapper, this)

        fun forEach(body: (Node<T>) -> Unit) {
            forEachInner(body, this)
        }

        /**
         * Runs the function once per occurrence, so shared subtrees are mapped again and copied in
         * the result.
         */
        private fun <U : Any, R : Any> mapInner(function: (node: Node<U>, results: List<R>) -> R, node: Node<U>): Node<R> {
            val dependencies = node.dependencies.map { mapInner(function, it) }
            return Node(
                function(node, dependencies.map(Node<R>::content)),
                dependencies
            )
        }

        private fun <U : Any> forEachInner(body: (Node<U>) -> Unit, node: Node<U>) {
            node.dependencies.forEach { forEachInner(body, it) }
            body(node)
        }

    }

    companion object {

        /**
         * Formats a task path constructed by [CircularDependencyException] as a string.
         */
        fun taskPathToString(path: List<BuildTask>): String =
            path.joinToString(" \u27a4 ") { it.displayName }

    }

}
