/*
 * Collects a task's dependencies by reading each of its BuildTask-typed fields through a VarHandle
 * and hands the non-null values to TaskDependencies, then rejects the task at construction if its
 * field optionality is inconsistent per type.
 */
package hydraulic.factory.tasks.impl

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import java.lang.invoke.VarHandle

internal class AutoDependencies(val buildTask: BuildTask, handles: List<Triple<Class<BuildTask>, Boolean, VarHandle>> =
        dependencyHandles(buildTask))
    : TaskDependencies(handles.mapNotNull { it.third[buildTask] as BuildTask? }) {
    init {
        // A dependency type must not be declared as both optional and non-optional.

        val typesWithMixedOptionality =
                handles.filter { (t, opt, _) -> opt }.mapNotNullTo(mutableSetOf()) {it.first} intersect
                handles.filterNot { (_, opt, _) -> opt }.mapNotNullTo(mutableSetOf()) {it.first}
        if (typesWithMixedOptionality.isNotEmpty())
            throw IllegalStateException("Task ${buildTask::class.java.name} has fields of the same type (" +
                typesWithMixedOptionality.first().name + " declared as both optional and non-optional.")
    }
}
