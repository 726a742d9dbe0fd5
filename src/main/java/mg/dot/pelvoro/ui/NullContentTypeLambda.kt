/*
 * A content-type function that ignores its argument and always returns null.
 */
package mg.dot.pelvoro.ui

object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
