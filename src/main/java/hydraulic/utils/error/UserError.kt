package hydraulic.utils.error

/** An error caused by the user's input, reported as a plain message without a stack trace. */
class UserError : RuntimeException {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(cause: Throwable) : super(cause.message, cause)

    companion object {
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }
    }
}
