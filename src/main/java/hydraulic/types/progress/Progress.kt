package hydraulic.types.progress

/**
 * A report of how far some work has got: a message, how much is done and how much is expected.
 */
interface Progress {
    val message: String?
    val completed: Long
    val expected: Long?

    fun immutableReport(): Progress

    fun withMessage(message: String?): Progress

    fun interface Consumer {
        fun accept(report: Progress)
    }

    interface Trackable {
        fun trackProgressWith(consumer: Consumer): Trackable
    }
}
