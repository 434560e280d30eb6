package hydraulic.factory.builds

/** Something whose state can be summed up in text, so that a cache key can tell when it has changed. */
interface Summarizable {
    fun summarize(): String
}
