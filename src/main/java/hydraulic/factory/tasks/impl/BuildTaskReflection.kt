/*
 * Pairs each BuildTask-typed field of a task's class with its type, an optionality flag and a
 * VarHandle.
 */
package hydraulic.factory.tasks.impl

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.kotlin.utils.getAllFields
import java.lang.invoke.MethodHandles
import java.lang.reflect.Modifier

internal fun dependencyHandles(buildTask: BuildTask) =
    buildTask::class.java.getAllFields().filter { BuildTask::class.java.isAssignableFrom(it.type) }.map {
        @Suppress("UNCHECKED_CAST")
        Triple(it.type as Class<BuildTask>,
            !Modifier.isFinal(it.modifiers) && it.isAnnotationPresent(OptionalDependency::class.java),
            MethodHandles.privateLookupIn(it.declaringClass, MethodHandles.lookup()).unreflectVarHandle(it))
    }
