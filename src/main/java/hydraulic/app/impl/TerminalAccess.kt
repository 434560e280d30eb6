package hydraulic.app.impl

import java.io.PrintStream

object TerminalAccess {
    /** True when the output is an interactive terminal that can draw with ANSI codes. */
    val fancy: Boolean by lazy { System.console() != null && System.getenv("TERM").let { it != null && it != "dumb" } }

    /** What progress is drawn on. */
    val terminal: PrintStream get() = System.out
}
