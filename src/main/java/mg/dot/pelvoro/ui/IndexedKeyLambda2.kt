/*
 * Identical to IndexedKeyLambda: it returns key(items[index]) for each index.
 */
package mg.dot.pelvoro.ui

class IndexedKeyLambda2(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
