/*
 * Error for a task name that matches no known task.
 */
package hydraulic.factory.builds

class UnknownTaskException(val name: String) : RuntimeException("Unknown task: $name")
