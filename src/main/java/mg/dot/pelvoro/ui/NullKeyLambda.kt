package mg.dot.pelvoro.ui

/**
 * A key function that ignores the item it receives and always returns null.
 */
object NullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
