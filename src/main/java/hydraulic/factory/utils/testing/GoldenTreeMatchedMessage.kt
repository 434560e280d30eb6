/*
 * Supplies a fixed message stating the golden tree matched.
 */
package hydraulic.factory.utils.testing

internal object GoldenTreeMatchedMessage : () -> String {

    override fun invoke(): String = "Golden tree matched."
}
