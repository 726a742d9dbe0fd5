/*
 * Turns an item-based key function into an index-based one by looking up items[index].
 */
package mg.dot.pelvoro.ui

/** key = { idx -> key(items[idx]) } */
class IndexedKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
