package hydraulic.utils.grabbag

import java.util.concurrent.atomic.AtomicBoolean

/** Checks that a piece of code runs only once. */
class ExecutedOnceAssertion {
    private val happened = AtomicBoolean(false)

    fun checkHappensOnce(message: String) = check(happened.compareAndSet(false, true)) { message }
}

fun unreachable(): Nothing = throw IllegalStateException("Unreachable code was reached.")
