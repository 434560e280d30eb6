package hydraulic.factory.tasks.impl

import hydraulic.factory.tasks.BuildTask
import org.tinylog.Logger
import java.util.WeakHashMap

/**
 * Per-task bookkeeping kept outside BuildTask itself; instances are obtained through the
 * companion's get.
 */
internal class BuildTaskInternalData(val buildTask: BuildTask) {
    val userKeys: Map<String, Any> by lazy(EmptyUserKeys)

    val autoDeps: AutoDependencies by lazy { AutoDependencies(buildTask) }

    var determinedUnavailability: BuildTask.Unavailable? = null
    var unavailabilityWasCalculated = false

    /**
     * Calculate the task's self-determined unavailability. Unavailability propagates from unavailable subgraphs
     * that are depended on by non-optional dependencies.
     *
     * @return null if the task is available, or a significant reason why it isn't.
     */
    fun calculateUnavailability(): BuildTask.Unavailable? {
        // The result is cached after the first call, including a null result, so later calls skip
        // the dependency scan.
        if (unavailabilityWasCalculated)
            return determinedUnavailability

        val deps = buildTask.dependencies
        // Every dependency's unavailability is queried, but only the first non-null reason in
        // dependency order becomes this task's reason.
        val unavailableTasks = deps.mapNotNull { dep ->
            val du = dep.unavailability
            if (determinedUnavailability == null) determinedUnavailability = du
            du?.let { dep to it }
        }.toMutableList()

        // For each unavailable task, break the optional dependencies of its type that point at it. Tasks of a
        // type held by optional dependencies no longer make this task unavailable.
        unavailableTasks.listIterator().run {
            while (hasNext()) {
                val (unavailableTask, reason) = next()
                val unavailableOptionalDependencies = dependencyHandles(buildTask)
                    .filter { (type, optional, _) -> type == unavailableTask::class.java && optional }
                    .map { (_, _, handle) -> handle }
                for (variable in unavailableOptionalDependencies) {
                    val elt = variable[buildTask] as BuildTask?
                    if (elt == unavailableTask) {
                        Logger.debug { "Breaking optional dependency on unavailable subgraph: " +
                                "${buildTask.displayName} -> ${elt?.displayName}: $reason" }
                        variable.set(buildTask, null)
                    }
                }
                // The task stops counting against this one as soon as its type has any optional
                // handle.
                if (unavailableOptionalDependencies.isNotEmpty())
                    remove()
            }
        }

        // If every unavailable dependency was dropped above, this task is available.
        if (unavailableTasks.isEmpty()) {
            // All unavailable subgraphs were successfully isolated.
            determinedUnavailability = null
        }

        unavailabilityWasCalculated = true
        return determinedUnavailability
    }

    companion object {
        /**
         * Weak keys let the data be collected along with its task. The lock is needed because
         * WeakHashMap is not thread-safe.
         */
        private val map = WeakHashMap<BuildTask, BuildTaskInternalData>()
        operator fun get(forTask: BuildTask) = synchronized(map) { map.getOrPut(forTask) {BuildTaskInternalData(forTask)} }
    }
}
