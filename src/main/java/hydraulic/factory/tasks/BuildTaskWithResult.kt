package hydraulic.factory.tasks

/** A task that yields a [result] once it has been built. */
interface BuildTaskWithResult<out T : Any> : BuildTask {
    val result: T
}
