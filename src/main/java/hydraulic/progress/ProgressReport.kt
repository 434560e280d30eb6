/*
 * Immutable Progress value; withMessage returns a changed copy, and immutableReport returns the
 * report itself.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress

/** An immutable [Progress]. */
data class ProgressReport(
    override val message: String?,
    override val expected: Long? = null,
    override val completed: Long = 0
) : Progress {
    /**
     * Takes an Int count; completed starts at 0.
     */
    constructor(message: String?, expected: Int) : this(message, expected.toLong())

    override fun immutableReport(): Progress = this

    override fun withMessage(message: String?): Progress = copy(message = message)
}
