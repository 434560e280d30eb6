package hydraulic.utils.concurrency

import org.tinylog.ThreadContext

object Threading {
    /** Runs [block] with the logging context naming [name], then restores the previous one. */
    fun <T> runWithLoggingScope(name: String, block: () -> T): T {
        val previous = ThreadContext.get("task")
        ThreadContext.put("task", name)
        try {
            return block()
        } finally {
            if (previous == null) ThreadContext.remove("task") else ThreadContext.put("task", previous)
        }
    }
}
