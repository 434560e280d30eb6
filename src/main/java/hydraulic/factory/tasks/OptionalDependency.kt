package hydraulic.factory.tasks

/**
 * Marks a task field as an optional dependency: if the task it points to is unavailable, the field is set to null
 * instead of making this task unavailable too. Only non-final fields can be optional.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class OptionalDependency
