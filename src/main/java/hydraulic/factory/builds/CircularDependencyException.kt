/*
 * Error carrying the task chain that forms a circular dependency.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

class CircularDependencyException(val path: List<BuildTask>) :
    RuntimeException("Circular dependency: ${TaskGraph.taskPathToString(path)}")
